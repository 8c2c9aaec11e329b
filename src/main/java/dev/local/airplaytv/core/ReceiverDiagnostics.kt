/*
 * Receiver status shown to the user, with placeholder defaults until the engine reports real
 * values; servicePort stays 0 until start succeeds.
 */
package dev.local.airplaytv.core

data class ReceiverDiagnostics(
    val receiverName: String = "mirror",
    val ipAddress: String = "Unknown network",
    val servicePort: Int = 0,
    val decoderName: String = "Not started",
    val videoFrames: Long = 0,
    val audioPackets: Long = 0,
    val droppedVideoFrames: Long = 0,
    val startupMs: Long = 0,
    val lastError: String? = null,
    val diagnosticInfo: String? = null,
)

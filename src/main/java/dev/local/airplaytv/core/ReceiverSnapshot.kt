/*
 * Pairs the current receiver state with its diagnostics, starting Idle with default diagnostics.
 */
package dev.local.airplaytv.core

data class ReceiverSnapshot(
    val state: ReceiverState = ReceiverState.Idle,
    val diagnostics: ReceiverDiagnostics = ReceiverDiagnostics(),
)

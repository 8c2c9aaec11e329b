/*
 * Settings for one receiver start: advertised name, media toggles and latency profile.
 */
package dev.local.airplaytv.core

data class ReceiverConfig(
    val displayName: String = "mirror",
    val video: Boolean = true,
    val audio: Boolean = true,
    val latencyProfile: LatencyProfile = LatencyProfile.Balanced,
)

/*
 * Defines the receiver's possible states; only Error carries data, a message string.
 */
package dev.local.airplaytv.core

sealed class ReceiverState {
    object Idle : ReceiverState()
    object Advertising : ReceiverState()
    object Connecting : ReceiverState()
    object Mirroring : ReceiverState()
    data class Error(val message: String) : ReceiverState()
}

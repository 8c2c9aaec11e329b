package dev.local.airplaytv.core

/**
 * How an engine and its renderers report back: a new state, or a change to the diagnostics.
 */
class EngineCallbacks(
    val onStateChanged: (ReceiverState) -> Unit,
    val onDiagnostics: ((ReceiverDiagnostics) -> ReceiverDiagnostics) -> Unit,
)

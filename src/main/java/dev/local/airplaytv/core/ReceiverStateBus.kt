/*
 * Holds the latest receiver snapshot process-wide and pushes each replacement to registered
 * listeners, synchronously on the updating thread.
 */
package dev.local.airplaytv.core

import java.util.concurrent.CopyOnWriteArraySet

object ReceiverStateBus {
    private val listeners = CopyOnWriteArraySet<(ReceiverSnapshot) -> Unit>()

    @Volatile
    var snapshot: ReceiverSnapshot = ReceiverSnapshot()
        private set

    fun observe(listener: (ReceiverSnapshot) -> Unit): AutoCloseable {
        listeners += listener
        // Replays the current snapshot at once so a new observer starts with the present value.
        listener(snapshot)
        return AutoCloseable { listeners -= listener }
    }

    /**
     * Omitted arguments default to the current snapshot's values, so callers can change one part
     * and keep the other.
     */
    fun update(
        state: ReceiverState = snapshot.state,
        diagnostics: ReceiverDiagnostics = snapshot.diagnostics
    ) {
        val next = ReceiverSnapshot(state = state, diagnostics = diagnostics)
        snapshot = next
        listeners.forEach { listener -> listener(next) }
    }

    fun updateDiagnostics(transform: (ReceiverDiagnostics) -> ReceiverDiagnostics) {
        update(diagnostics = transform(snapshot.diagnostics))
    }
}

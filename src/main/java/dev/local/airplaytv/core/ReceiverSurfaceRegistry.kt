/*
 * Shares one optional Surface process-wide; each assignment notifies observers on the assigning
 * thread, and new observers receive the current value, possibly null, immediately.
 */
package dev.local.airplaytv.core

import android.view.Surface
import java.util.concurrent.CopyOnWriteArraySet

object ReceiverSurfaceRegistry {
    private val listeners = CopyOnWriteArraySet<(Surface?) -> Unit>()

    @Volatile
    var surface: Surface? = null
        set(value) {
            // Stored before notifying, so listeners reading surface see the new value.
            field = value
            listeners.forEach { listener -> listener(value) }
        }

    fun observe(listener: (Surface?) -> Unit): AutoCloseable {
        listeners += listener
        listener(surface)
        return AutoCloseable { listeners -= listener }
    }
}

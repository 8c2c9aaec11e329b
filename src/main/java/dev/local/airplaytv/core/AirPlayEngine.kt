package dev.local.airplaytv.core

import android.content.Context

interface AirPlayEngine {
    /**
     * Starts receiving and returns the port the receiver listens on.
     */
    fun start(context: Context, config: ReceiverConfig, callbacks: EngineCallbacks): Int

    fun stop()
}

/*
 * Adapts the SDK's AirPlayServer to AirPlayEngine. start builds a MirrorStreamRenderer and wraps
 * it in a handler that delegates every callback to it. The handler also reports states around the
 * video start, codec and stop callbacks. start then starts the server and keeps both the server
 * and the renderer for stop. stop shuts the server down before calling stopAll on the renderer.
 */
package dev.local.airplaytv.core

import android.content.Context
import com.sheentech.apsdk.AirPlayServer
import com.sheentech.apsdk.IAirPlayMirroringHandler

/**
 * Runs the SDK's server with a MirrorStreamRenderer as its mirroring handler, and reports the
 * video stream's progress as receiver states.
 */
class ApsAirPlayEngine : AirPlayEngine {
    private var server: AirPlayServer? = null
    private var renderer: MirrorStreamRenderer? = null

    override fun start(context: Context, config: ReceiverConfig, callbacks: EngineCallbacks): Int {
        val streamRenderer = MirrorStreamRenderer(config, callbacks)
        val handler = object : IAirPlayMirroringHandler by streamRenderer {
            override fun on_video_stream_started() {
                // Connecting is reported before the renderer sees the start. Mirroring is reported
                // only after the codec data has been handed over, and Advertising only after the
                // renderer has stopped.
                callbacks.onStateChanged(ReceiverState.Connecting)
                streamRenderer.on_video_stream_started()
            }

            override fun on_video_stream_codec(data: ByteArray) {
                streamRenderer.on_video_stream_codec(data)
                callbacks.onStateChanged(ReceiverState.Mirroring)
            }

            override fun on_video_stream_stopped() {
                streamRenderer.on_video_stream_stopped()
                callbacks.onStateChanged(ReceiverState.Advertising)
            }
        }
        val airPlayServer = AirPlayServer(config.displayName, handler)
        // The fields are set only after start returns, so a start that throws leaves the engine
        // with no server to stop.
        val port = airPlayServer.start()
        server = airPlayServer
        renderer = streamRenderer
        return port
    }

    override fun stop() {
        server?.stop()
        server = null
        renderer?.stopAll()
        renderer = null
    }
}

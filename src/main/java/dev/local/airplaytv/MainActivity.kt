/*
 * Starts the receiver service as soon as the activity is created, hands the video surface to the
 * receiver through ReceiverSurfaceRegistry, and mirrors every ReceiverStateBus snapshot into a
 * text overlay. The surface holder callbacks keep the registry pointing at the holder's current
 * surface and set it to null when that surface is destroyed, so readers of the registry never get
 * a destroyed surface. The bus subscription opened in onCreate is closed in onDestroy, after which
 * later snapshots no longer reach the overlay.
 */
package dev.local.airplaytv

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup.LayoutParams
import android.widget.FrameLayout
import android.widget.TextView
import dev.local.airplaytv.core.ReceiverService
import dev.local.airplaytv.core.ReceiverSnapshot
import dev.local.airplaytv.core.ReceiverState
import dev.local.airplaytv.core.ReceiverStateBus
import dev.local.airplaytv.core.ReceiverSurfaceRegistry

/**
 * Starts the receiver and shows the mirrored screen full screen, with the receiver's status over it.
 */
class MainActivity : Activity() {
    /**
     * Handle returned by ReceiverStateBus.observe; null before onCreate and again after onDestroy.
     */
    private var stateHandle: AutoCloseable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Started first and independently of the views, so the receiver runs whether or not a
        // surface exists yet.
        ReceiverService.startOnLaunch(this)

        val surfaceView = SurfaceView(this)
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                ReceiverSurfaceRegistry.surface = holder.surface
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                // Reassigned on every format or size change as well, keeping the registry in step
                // with the holder.
                ReceiverSurfaceRegistry.surface = holder.surface
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // Set to null here, so no code that reads the registry renders into a surface the
                // system has released.
                ReceiverSurfaceRegistry.surface = null
            }
        })
        val statusView = TextView(this).apply {
            setTextColor(Color.WHITE)
            // 0x99000000 is black with alpha 0x99, about 60% opaque, so the video stays visible
            // behind the text.
            setBackgroundColor(0x99000000.toInt())
            setPadding(24, 16, 24, 16)
        }
        setContentView(FrameLayout(this).apply {
            addView(surfaceView)
            // Added second, so it is drawn over the full-size SurfaceView, in the top-left corner.
            addView(statusView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        })

        // Updates come from the engine's threads, so the text is set on the UI thread.
        stateHandle = ReceiverStateBus.observe { snapshot ->
            runOnUiThread { statusView.text = statusText(snapshot) }
        }
    }

    override fun onDestroy() {
        // Closing the handle ends the subscription, so later bus updates no longer touch this
        // activity's views.
        stateHandle?.close()
        stateHandle = null
        super.onDestroy()
    }

    private fun statusText(snapshot: ReceiverSnapshot): String {
        val state = snapshot.state
        val diagnostics = snapshot.diagnostics
        // Builds one line per item and joins them with newlines. The first line is the state
        // class's simple name, for example Advertising, or "Error: message" for an Error state. A
        // null lastError or diagnosticInfo prints as "none".
        return listOf(
            if (state is ReceiverState.Error) "Error: ${state.message}" else state.javaClass.simpleName,
            "Name: ${diagnostics.receiverName}",
            "Address: ${diagnostics.ipAddress}:${diagnostics.servicePort}",
            "Decoder: ${diagnostics.decoderName}",
            "Video frames: ${diagnostics.videoFrames}, dropped: ${diagnostics.droppedVideoFrames}",
            "Audio packets: ${diagnostics.audioPackets}",
            "Startup: ${diagnostics.startupMs} ms",
            "Last error: ${diagnostics.lastError ?: "none"}",
            "Info: ${diagnostics.diagnosticInfo ?: "none"}",
        ).joinToString("\n")
    }
}

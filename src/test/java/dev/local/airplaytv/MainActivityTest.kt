/*
 * Drives the whole app under Robolectric. Launching the activity must start ReceiverService, and
 * the surface callbacks must publish and clear the surface in ReceiverSurfaceRegistry. The status
 * overlay must follow ReceiverStateBus until the activity is destroyed. Robolectric only records
 * started services, so the test builds the service by hand from the recorded intent.
 */
package dev.local.airplaytv

import android.os.Looper
import android.view.SurfaceView
import android.widget.FrameLayout
import android.widget.TextView
import dev.local.airplaytv.core.ReceiverService
import dev.local.airplaytv.core.ReceiverState
import dev.local.airplaytv.core.ReceiverStateBus
import dev.local.airplaytv.core.ReceiverSurfaceRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSurfaceView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** Launches the app as the launcher would, runs the receiver it starts and prints its status. */
    @Test
    fun launchStartsTheReceiverAndShowsItsSurfaceAndStatus() {
        val launch = RuntimeEnvironment.getApplication().packageManager
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(ReceiverService::class.java.name, started.component?.className)
        // startCommand runs the receiver. Its port reaches the bus snapshot asynchronously, hence
        // the wait for a non-zero servicePort.
        val service = Robolectric.buildService(ReceiverService::class.java, started).create().startCommand(0, 1)
        val port = awaitSnapshot { it.diagnostics.servicePort != 0 }.diagnostics.servicePort

        val content = activity.get().findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as FrameLayout
        val surface = testSurface()
        val holder = object : ShadowSurfaceView.FakeSurfaceHolder() {
            override fun getSurface() = surface
        }
        // The SurfaceView is child 0 and the status TextView is child 1 of the activity's
        // FrameLayout. The shadow's fake holder exposes the callbacks that MainActivity
        // registered.
        val callbacks = shadowOf(content.getChildAt(0) as SurfaceView).fakeSurfaceHolder.callbacks
        callbacks.forEach { it.surfaceCreated(holder) }
        assertSame(surface, ReceiverSurfaceRegistry.surface)

        // Idling the main looper runs the text updates that the observer posted with
        // runOnUiThread.
        shadowOf(Looper.getMainLooper()).idle()
        val status = content.getChildAt(1) as TextView
        println(status.text)
        // The launch intent carries no display_name extra, so the name shown is "mirror".
        assertTrue(status.text.startsWith("Advertising\nName: mirror\n"))
        assertTrue(status.text.contains(":$port\n"))
        ReceiverStateBus.update(ReceiverState.Error("Decoder unavailable"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(status.text.startsWith("Error: Decoder unavailable\n"))

        callbacks.forEach { it.surfaceDestroyed(holder) }
        assertNull(ReceiverSurfaceRegistry.surface)
        activity.destroy()
        // After destroy the subscription is closed, so this update must leave the error text in
        // place.
        ReceiverStateBus.update(ReceiverState.Mirroring)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(status.text.startsWith("Error: "))
        service.destroy()
    }
}

/*
 * Starts ReceiverService with display_name, video and audio extras and checks that the service
 * applies them. It must run in the foreground with a notification that opens MainActivity. It must
 * also hold one Wi-Fi lock while running and release it once destroyed.
 */
package dev.local.airplaytv.core

import android.content.Intent
import android.net.wifi.WifiManager
import dev.local.airplaytv.MainActivity
import dev.local.airplaytv.awaitSnapshot
import dev.local.airplaytv.sendTo
import dev.local.airplaytv.writeByteArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReceiverServiceTest {
    @Test
    fun serviceRunsTheConfiguredReceiverInTheForeground() {
        val context = RuntimeEnvironment.getApplication()
        val wifi = context.getSystemService(WifiManager::class.java)
        val intent = Intent(context, ReceiverService::class.java)
            .putExtra("display_name", "Kitchen")
            .putExtra("video", false)
            .putExtra("audio", true)
        // The receiver name from the extra is on the bus at once, while the port appears only
        // after the engine has started.
        val service = Robolectric.buildService(ReceiverService::class.java, intent).create().startCommand(0, 1)
        assertEquals("Kitchen", ReceiverStateBus.snapshot.diagnostics.receiverName)
        val port = awaitSnapshot { it.diagnostics.servicePort != 0 }.diagnostics.servicePort

        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("mirror", shadowOf(notification).contentTitle)
        assertEquals("Ready for Mac screen mirroring", shadowOf(notification).contentText)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)
        // Exactly one Wi-Fi lock is held while the receiver runs. The count is checked again after
        // destroy.
        assertEquals(1, shadowOf(wifi).activeLockCount)

        // Video is off: a frame is ignored, while the audio packet sent after it is counted.
        sendTo(port) {
            writeUTF("on_video_stream_data")
            writeByteArray(ByteArray(8))
            // With video enabled, a frame sent before any codec data would count as dropped. With
            // video disabled, droppedVideoFrames must stay 0.
            writeLong(1)
            writeUTF("on_audio_stream_data")
            writeByteArray(ByteArray(8))
            writeLong(1)
        }
        val received = awaitSnapshot { it.diagnostics.audioPackets == 1L }
        assertEquals(0L, received.diagnostics.droppedVideoFrames)

        service.destroy()
        // The test waits for the Idle state before checking that the Wi-Fi lock has been released.
        awaitSnapshot { it.state == ReceiverState.Idle }
        assertEquals(0, shadowOf(wifi).activeLockCount)
    }
}

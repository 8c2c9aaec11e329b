/*
 * Covers ReceiverController end to end. The first test runs the default engine on a loopback
 * socket, sends handler messages through sendTo and waits on ReceiverStateBus snapshots, because
 * the callbacks run off the test thread. The second test uses an engine whose first start throws.
 * It shows the failure reaching the bus as an Error state and as lastError, and that a later start
 * tries again.
 */
package dev.local.airplaytv.core

import android.content.Context
import android.media.AudioTrack
import dev.local.airplaytv.AVC_C
import dev.local.airplaytv.DECODER_NAME
import dev.local.airplaytv.NamedShadowMediaCodec
import dev.local.airplaytv.addAvcDecoder
import dev.local.airplaytv.awaitSnapshot
import dev.local.airplaytv.frame
import dev.local.airplaytv.sendTo
import dev.local.airplaytv.testSurface
import dev.local.airplaytv.writeByteArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack
import java.net.ConnectException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NamedShadowMediaCodec::class])
class ReceiverControllerTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun senderMirrorsThroughTheDefaultEngine() {
        addAvcDecoder()
        val tracks = CopyOnWriteArrayList<AudioTrack>()
        // A CopyOnWriteArrayList is used because the listener may fire on a thread other than the
        // test's while the test reads the list.
        val audioListener = ShadowAudioTrack.OnAudioDataWrittenListener { track, _, _ -> tracks += track }
        ShadowAudioTrack.addAudioDataListener(audioListener)
        ReceiverSurfaceRegistry.surface = testSurface()
        val controller = ReceiverController(context)
        controller.start(ReceiverConfig(displayName = "Living room"))
        // start publishes the receiver name right away, but the port appears only once the engine
        // is up, hence the wait.
        assertEquals("Living room", ReceiverStateBus.snapshot.diagnostics.receiverName)
        val port = awaitSnapshot { it.diagnostics.servicePort != 0 }.diagnostics.servicePort

        // Each message is a callback name written with writeUTF, followed by its arguments in
        // parameter order. A byte array is sent as its length followed by its bytes.
        sendTo(port) {
            writeUTF("on_video_stream_started")
            writeUTF("on_video_stream_codec")
            writeByteArray(AVC_C)
            for (timestamp in 1L..3L) {
                writeUTF("on_video_stream_data")
                // Each frame holds two NAL units with 4-byte lengths. Three frames, with
                // timestamps 1 to 3, should give videoFrames 3.
                writeByteArray(frame(byteArrayOf(0x65, 0x88.toByte()), byteArrayOf(0x06, 0x05)))
                writeLong(timestamp)
            }
            writeUTF("on_audio_stream_started")
            writeInt(0)
            writeUTF("on_audio_stream_data")
            writeByteArray(ByteArray(352))
            writeLong(4)
        }
        // The audio packet is the last message sent, and one connection is read in order. Waiting
        // for it therefore means every earlier video message has also been handled.
        val mirroring = awaitSnapshot { it.diagnostics.audioPackets == 1L }
        assertEquals(ReceiverState.Mirroring, mirroring.state)
        assertEquals(3L, mirroring.diagnostics.videoFrames)
        // startsWith rather than equals allows extra text after the codec's name.
        assertTrue(mirroring.diagnostics.decoderName.startsWith(DECODER_NAME))

        sendTo(port) { writeUTF("on_video_stream_stopped") }
        awaitSnapshot { it.state == ReceiverState.Advertising }

        controller.shutdown()
        awaitSnapshot { it.state == ReceiverState.Idle }
        // After shutdown the server socket is closed, so connecting to the old port is refused.
        assertThrows(ConnectException::class.java) { sendTo(port) {} }
        // The single track used for audio must have been released by shutdown.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, tracks.single().state)
        ShadowAudioTrack.removeAudioDataListener(audioListener)
        ReceiverSurfaceRegistry.surface = null
    }

    @Test
    fun engineFailureIsReportedAndALaterStartRetries() {
        val starts = AtomicInteger()
        val engine = object : AirPlayEngine {
            override fun start(context: Context, config: ReceiverConfig, callbacks: EngineCallbacks): Int =
                if (starts.incrementAndGet() == 1) throw IllegalStateException("Port in use") else 7000

            override fun stop() = Unit
        }
        val controller = ReceiverController(context, engine)
        controller.start(ReceiverConfig())
        val failed = awaitSnapshot { it.state is ReceiverState.Error }
        assertEquals(ReceiverState.Error("Port in use"), failed.state)
        assertEquals("Port in use", failed.diagnostics.lastError)

        controller.start(ReceiverConfig())
        awaitSnapshot { it.diagnostics.servicePort == 7000 && it.state == ReceiverState.Advertising }
        // A start while the engine is already running does not start it again, so the counter ends
        // at 2.
        controller.start(ReceiverConfig())
        controller.shutdown()
        awaitSnapshot { it.state == ReceiverState.Idle }
        assertEquals(2, starts.get())
    }
}

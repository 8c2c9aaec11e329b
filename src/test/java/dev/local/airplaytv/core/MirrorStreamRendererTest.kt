/*
 * Exercises MirrorStreamRenderer directly through its handler callbacks. A Robolectric AVC decoder
 * records every input buffer, and an audio listener records every written buffer and its track.
 * Diagnostics updates are applied to a local ReceiverDiagnostics, so each assertion sees the
 * running totals. setUp and tearDown set ReceiverSurfaceRegistry to null because that registry is
 * global state shared between tests.
 */
package dev.local.airplaytv.core

import android.media.AudioTrack
import dev.local.airplaytv.AVC_C
import dev.local.airplaytv.DECODER_NAME
import dev.local.airplaytv.NamedShadowMediaCodec
import dev.local.airplaytv.addAvcDecoder
import dev.local.airplaytv.frame
import dev.local.airplaytv.testSurface
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NamedShadowMediaCodec::class])
class MirrorStreamRendererTest {
    private var diagnostics = ReceiverDiagnostics()
    /**
     * Each diagnostics update is a function of the previous value. Applying it here makes counters
     * add up across calls.
     */
    private val callbacks = EngineCallbacks(onStateChanged = {}, onDiagnostics = { diagnostics = it(diagnostics) })
    private val decoded = mutableListOf<ByteArray>()
    private val played = mutableListOf<ByteArray>()
    private val tracks = mutableListOf<AudioTrack>()
    private val audioListener = ShadowAudioTrack.OnAudioDataWrittenListener { track, data, _ ->
        tracks += track
        played += data
    }
    private val idr = byteArrayOf(0x65, 0x88.toByte(), 0x84.toByte())
    private val pcm = ByteArray(256) { it.toByte() }

    @Before
    fun setUp() {
        addAvcDecoder { decoded += it }
        ReceiverSurfaceRegistry.surface = null
        // The listener is removed again in tearDown, because ShadowAudioTrack registers listeners
        // through a static method.
        ShadowAudioTrack.addAudioDataListener(audioListener)
    }

    @After
    fun tearDown() {
        ShadowAudioTrack.removeAudioDataListener(audioListener)
        ReceiverSurfaceRegistry.surface = null
    }

    @Test
    fun videoIsDecodedOnceCodecConfigAndSurfaceHaveBothArrived() {
        val renderer = MirrorStreamRenderer(ReceiverConfig(), callbacks)
        renderer.on_video_stream_started()
        // No codec config and no surface have arrived yet, so this frame only raises the dropped
        // count to 1.
        renderer.on_video_stream_data(frame(idr), 0)
        assertEquals(1L, diagnostics.droppedVideoFrames)

        renderer.on_video_stream_codec(AVC_C)
        // Codec data alone does not start the decoder. Setting the surface below does, and the
        // decoder name then comes from NamedShadowMediaCodec.
        assertEquals("Not started", diagnostics.decoderName)
        ReceiverSurfaceRegistry.surface = testSurface()
        assertEquals(DECODER_NAME, diagnostics.decoderName)

        renderer.on_video_stream_data(frame(idr), 0)
        // The decoder receives the frame in Annex B form, with its 4-byte length replaced by a
        // start code. The dropped count stays at 1.
        assertArrayEquals(byteArrayOf(0, 0, 0, 1) + idr, decoded.single())
        assertEquals(1L, diagnostics.videoFrames)
        assertEquals(1L, diagnostics.droppedVideoFrames)

        renderer.on_video_stream_stopped()
        // Stopping the video stream sets the renderer's decoderName back to "Not started".
        assertEquals("Not started", renderer.decoderName)
    }

    @Test
    fun pcmAudioPlaysAndOtherFormatsAreNamed() {
        val renderer = MirrorStreamRenderer(ReceiverConfig(), callbacks)
        renderer.on_audio_stream_started(0)
        renderer.on_audio_stream_data(pcm, 0)
        assertArrayEquals(pcm, played.single())

        renderer.on_audio_stream_stopped()
        // Stopping audio releases the track, which leaves it in the uninitialized state.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, tracks.single().state)

        // Format 0 was played as PCM. With format 96 the packet is counted but not played, giving
        // 2 audio packets in all and an info text that names the format.
        renderer.on_audio_stream_started(96)
        renderer.on_audio_stream_data(pcm, 0)
        assertEquals(1, played.size)
        assertEquals(2L, diagnostics.audioPackets)
        assertEquals("Compressed AirPlay audio format 96 received; PCM renderer is active", diagnostics.diagnosticInfo)
    }

    @Test
    fun disabledStreamsAreIgnored() {
        ReceiverSurfaceRegistry.surface = testSurface()
        val renderer = MirrorStreamRenderer(ReceiverConfig(video = false, audio = false), callbacks)
        renderer.on_video_stream_started()
        renderer.on_video_stream_codec(AVC_C)
        renderer.on_video_stream_data(frame(idr), 0)
        renderer.on_audio_stream_started(0)
        renderer.on_audio_stream_data(pcm, 0)

        // With both streams disabled, no diagnostic changes at all, not even the dropped-frame
        // count.
        assertEquals(ReceiverDiagnostics(), diagnostics)
        assertEquals(emptyList<ByteArray>(), played)
    }
}

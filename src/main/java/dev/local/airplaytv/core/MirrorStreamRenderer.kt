/*
 * Adapts the SDK's mirroring callbacks to one video renderer and one audio renderer, which share
 * the same diagnostics callbacks. The start, codec and data callbacks pass through only when
 * config.video or config.audio allows them. The stop callbacks always run. Metadata, cover art,
 * heartbeat and progress are accepted and ignored, and stopAll() tears down both renderers.
 */
package dev.local.airplaytv.core

import com.sheentech.apsdk.IAirPlayMirroringHandler

class MirrorStreamRenderer(
    private val config: ReceiverConfig,
    private val callbacks: EngineCallbacks,
) : IAirPlayMirroringHandler {
    private val videoRenderer = H264VideoRenderer(config.latencyProfile, callbacks)
    private val audioRenderer = MirrorAudioRenderer(callbacks)

    /**
     * Reads through to the video renderer, so it shows "Not started" until a decoder starts.
     */
    val decoderName: String get() = videoRenderer.decoderName

    override fun on_video_stream_started() {
        if (config.video) videoRenderer.start()
    }

    override fun on_video_stream_codec(data: ByteArray) {
        if (config.video) videoRenderer.configure(data)
    }

    override fun on_video_stream_data(data: ByteArray, timestamp: Long) {
        if (config.video) videoRenderer.queue(data, timestamp)
    }

    override fun on_video_stream_stopped() {
        // Not gated by config.video, since stop() only frees what was created.
        videoRenderer.stop()
    }

    override fun on_audio_stream_started(format: Int) {
        if (config.audio) audioRenderer.start(format)
    }

    override fun on_audio_stream_data(data: ByteArray, timestamp: Long) {
        if (config.audio) audioRenderer.queue(data, timestamp)
    }

    override fun on_audio_stream_stopped() {
        audioRenderer.stop()
    }

    override fun on_audio_set_volume(ratio: Float, volume: Float) {
        audioRenderer.setVolume(ratio)
    }

    override fun on_audio_set_meta_data(data: ByteArray) = Unit

    override fun on_audio_set_cover(format: String, data: ByteArray) = Unit

    override fun on_video_stream_heartbeat() = Unit

    override fun on_audio_set_progress(ratio: Float, start: Long, current: Long, end: Long) = Unit

    fun stopAll() {
        videoRenderer.stop()
        audioRenderer.stop()
    }
}

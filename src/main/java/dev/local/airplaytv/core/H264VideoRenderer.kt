/*
 * Decodes an H.264 mirroring stream with MediaCodec and renders the frames straight onto a shared
 * output surface. Codec data can arrive before or after the surface. configure() keeps the data,
 * and the surface observer installed by start() calls configure() again once both exist. queue()
 * then feeds each access unit and drains finished frames, and stop() closes the observer, frees
 * the decoder and resets the timing counter. Each outcome is reported as a copy-based diagnostics
 * update.
 */
package dev.local.airplaytv.core

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Bundle
import android.util.Log
import android.view.Surface
import java.nio.ByteBuffer

class H264VideoRenderer(
    private val latencyProfile: LatencyProfile,
    private val callbacks: EngineCallbacks,
) {
    /**
     * Non-null only after a decoder has configured and started; while it is null, queue() counts
     * each frame as dropped.
     */
    private var codec: MediaCodec? = null
    private var activeSurface: Surface? = null
    /**
     * Kept after configure() so that a surface arriving later can still build the decoder from it.
     */
    private var codecSpecificData: ByteArray? = null
    /**
     * Presentation clock in microseconds, advanced once per queue() call that has a decoder and
     * reset to 0 by stop().
     */
    private var nextPresentationTimeUs = 0L
    private var surfaceHandle: AutoCloseable? = null

    var decoderName: String = "Not started"
        private set

    fun start() {
        // The observer may report a null surface; it only records it, and builds a decoder only
        // when codec data is already held and no decoder exists yet.
        surfaceHandle = ReceiverSurfaceRegistry.observe { surface ->
            activeSurface = surface
            val config = codecSpecificData
            if (surface != null && config != null && codec == null) {
                configure(config)
            }
        }
    }

    fun configure(data: ByteArray) {
        codecSpecificData = data
        // Without a surface the data is only stored, and the observer from start() completes the
        // setup later.
        val surface = activeSurface ?: ReceiverSurfaceRegistry.surface ?: return
        // Once a decoder exists, later codec data is remembered but does not rebuild it.
        if (codec != null) return

        val parameterSets = AvcCodecConfig.toAnnexBParameterSets(data)
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080).apply {
            // The first two parameter sets become csd-0 and csd-1; a missing entry leaves that key
            // unset.
            parameterSets.getOrNull(0)?.let { setByteBuffer("csd-0", ByteBuffer.wrap(it)) }
            parameterSets.getOrNull(1)?.let { setByteBuffer("csd-1", ByteBuffer.wrap(it)) }
            // Priority 0 asks the codec for real-time operation.
            setInteger(MediaFormat.KEY_PRIORITY, 0)
            if (latencyProfile == LatencyProfile.Balanced) {
                setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
            }
        }
        // A failure to create the decoder propagates before the try block and leaves codec null.
        val decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        try {
            decoderName = decoder.name
            decoder.configure(format, surface, null, 0)
            decoder.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT)
            decoder.start()
        } catch (exception: Exception) {
            // A decoder that fails to configure or start is never stored, so it is released here.
            decoder.release()
            throw exception
        }
        if (latencyProfile == LatencyProfile.Balanced) {
            // The low-latency hint is repeated on the running decoder; if the codec rejects it,
            // the decoder keeps running.
            runCatching {
                decoder.setParameters(Bundle().apply {
                    putInt(MediaFormat.KEY_LOW_LATENCY, 1)
                })
            }
        }
        // Stored only after a successful start, so queue() never sees a half-configured decoder.
        codec = decoder
        callbacks.onDiagnostics { diagnostics -> diagnostics.copy(decoderName = decoderName) }
    }

    fun queue(data: ByteArray, timestamp: Long) {
        val decoder = codec
        if (decoder == null) {
            callbacks.onDiagnostics { diagnostics ->
                diagnostics.copy(droppedVideoFrames = diagnostics.droppedVideoFrames + 1)
            }
            return
        }

        val annexB = AvcCodecConfig.toAnnexBAccessUnit(data)
        // Each call takes the next slot, so frames 0, 1 and 2 get 0, 16,666 and 33,332 µs, whether
        // or not the frame is later dropped.
        val presentationTimeUs = nextPresentationTimeUs
        nextPresentationTimeUs += FRAME_INTERVAL_US

        try {
            // Draining first frees output buffers, so an input buffer is more likely to come free
            // within the 10 ms wait.
            drain(decoder)
            val inputIndex = decoder.dequeueInputBuffer(INPUT_TIMEOUT_US)
            if (inputIndex >= 0) {
                val inputBuffer = decoder.getInputBuffer(inputIndex)
                if (inputBuffer != null && inputBuffer.capacity() >= annexB.size) {
                    inputBuffer.clear()
                    inputBuffer.put(annexB)
                    decoder.queueInputBuffer(
                        inputIndex,
                        0,
                        annexB.size,
                        presentationTimeUs,
                        0,
                    )
                } else {
                    // A dequeued input buffer must be handed back, so an empty one is queued when
                    // the frame does not fit, and the frame counts as dropped.
                    decoder.queueInputBuffer(inputIndex, 0, 0, presentationTimeUs, 0)
                    callbacks.onDiagnostics { diagnostics ->
                        diagnostics.copy(droppedVideoFrames = diagnostics.droppedVideoFrames + 1)
                    }
                }
            } else {
                // No input buffer came free within INPUT_TIMEOUT_US.
                callbacks.onDiagnostics { diagnostics ->
                    diagnostics.copy(droppedVideoFrames = diagnostics.droppedVideoFrames + 1)
                }
            }
            drain(decoder)
            // Every call that gets this far increments videoFrames, including calls whose frame
            // was dropped.
            callbacks.onDiagnostics { diagnostics ->
                diagnostics.copy(videoFrames = diagnostics.videoFrames + 1)
            }
        } catch (exception: MediaCodec.CodecException) {
            // A CodecException from draining or queueing loses only this frame; the decoder stays
            // in place.
            Log.w(TAG, "Decoder rejected frame", exception)
            callbacks.onDiagnostics { diagnostics ->
                diagnostics.copy(
                    droppedVideoFrames = diagnostics.droppedVideoFrames + 1,
                    diagnosticInfo = exception.diagnosticInfo,
                )
            }
        }
    }

    fun stop() {
        // Closing the handle ends surface observation, while the stored codec data is kept.
        surfaceHandle?.close()
        surfaceHandle = null
        codec?.let { decoder ->
            // stop() throws on a decoder in an error state, so release() runs apart from it.
            runCatching { decoder.stop() }
            runCatching { decoder.release() }
        }
        codec = null
        // Resetting the clock makes the next stream start again at 0 µs.
        nextPresentationTimeUs = 0L
        decoderName = "Not started"
    }

    private fun drain(decoder: MediaCodec) {
        val bufferInfo = MediaCodec.BufferInfo()
        while (true) {
            // A zero timeout polls without waiting, and the loop ends at the first
            // INFO_TRY_AGAIN_LATER.
            val outputIndex = decoder.dequeueOutputBuffer(bufferInfo, 0)
            when (outputIndex) {
                MediaCodec.INFO_TRY_AGAIN_LATER -> return
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    callbacks.onDiagnostics { diagnostics ->
                        diagnostics.copy(decoderName = "$decoderName ${decoder.outputFormat}")
                    }
                }
                else -> {
                    // Other negative codes, such as INFO_OUTPUT_BUFFERS_CHANGED, are skipped and
                    // polling continues.
                    if (outputIndex >= 0) {
                        // Passing true renders the buffer to the configured surface as it is
                        // released.
                        decoder.releaseOutputBuffer(outputIndex, true)
                    }
                }
            }
        }
    }

    private companion object {
        const val TAG = "H264VideoRenderer"
        const val INPUT_TIMEOUT_US = 10_000L
        /**
         * About one frame at 60 fps.
         */
        const val FRAME_INTERVAL_US = 16_666L
    }
}

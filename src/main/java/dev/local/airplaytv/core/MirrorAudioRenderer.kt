/*
 * Plays the PCM audio of a mirroring session through an AudioTrack and counts every received
 * packet in diagnostics. start() picks the path. Only PCM gets a 44.1 kHz stereo 16-bit streaming
 * track, and any other format is only reported. queue() writes to that track when there is one,
 * setVolume() scales it, and stop() frees the track and clears the format.
 */
package dev.local.airplaytv.core

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack

class MirrorAudioRenderer(
    private val callbacks: EngineCallbacks,
) {
    private var audioTrack: AudioTrack? = null
    private var activeFormat: Int = -1

    fun start(format: Int) {
        // Recorded before the check so that queue() writes nothing for a non-PCM stream.
        activeFormat = format
        // Only format 0 (PCM) is played back.
        if (format != 0) {
            callbacks.onDiagnostics { diagnostics ->
                diagnostics.copy(
                    diagnosticInfo = "Compressed AirPlay audio format $format received; PCM renderer is active",
                )
            }
            return
        }

        val sampleRate = 44_100
        val channels = AudioFormat.CHANNEL_OUT_STEREO
        val encoding = AudioFormat.ENCODING_PCM_16BIT
        // The buffer is the platform minimum, but never less than 4096 bytes.
        val minimumBuffer = AudioTrack.getMinBufferSize(sampleRate, channels, encoding)
        // The track starts playing as soon as it is built, so queued data sounds at once.
        audioTrack = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setChannelMask(channels)
                    .setEncoding(encoding)
                    .build(),
            )
            .setBufferSizeInBytes(minimumBuffer.coerceAtLeast(4096))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
            .also(AudioTrack::play)
    }

    fun queue(data: ByteArray, timestamp: Long) {
        // Non-blocking writes take only what fits in the buffer, and the rest of the packet is not
        // retried.
        audioTrack?.takeIf { activeFormat == 0 }
            ?.write(data, 0, data.size, AudioTrack.WRITE_NON_BLOCKING)
        // Packets count as received even when no track plays them.
        callbacks.onDiagnostics { diagnostics ->
            diagnostics.copy(audioPackets = diagnostics.audioPackets + 1)
        }
    }

    fun setVolume(percent: Float) {
        // For example, 50 becomes 0.5, and values outside 0–100 are clamped.
        audioTrack?.setVolume((percent / 100f).coerceIn(0f, 1f))
    }

    fun stop() {
        audioTrack?.let { track ->
            runCatching {
                track.pause()
                track.flush()
                track.release()
            }
        }
        // These fields are reset even if pause, flush or release throws inside runCatching.
        audioTrack = null
        activeFormat = -1
    }
}

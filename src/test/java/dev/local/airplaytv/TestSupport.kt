package dev.local.airplaytv

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface
import dev.local.airplaytv.core.ReceiverSnapshot
import dev.local.airplaytv.core.ReceiverStateBus
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.Socket
import java.nio.ByteBuffer

const val DECODER_NAME = "test.avc.decoder"

val SPS = byteArrayOf(0x67, 0x42, 0xC0.toByte(), 0x1E, 0x95.toByte())
val PPS = byteArrayOf(0x68, 0xCE.toByte(), 0x3C, 0x80.toByte())

/** An avcC record holding SPS and PPS, NAL units with 4-byte lengths. */
val AVC_C = byteArrayOf(1, 0x42, 0xC0.toByte(), 0x1E, 0xFF.toByte(), 0xE1.toByte(), 0, SPS.size.toByte()) +
    SPS + byteArrayOf(1, 0, PPS.size.toByte()) + PPS

/** A frame as the sender sends it: each NAL unit behind its 4-byte big-endian length. */
fun frame(vararg units: ByteArray): ByteArray =
    units.fold(ByteArray(0)) { frame, unit -> frame + ByteBuffer.allocate(4).putInt(unit.size).array() + unit }

fun testSurface() = Surface(SurfaceTexture(0))

/** The device's part: Robolectric's codec has no canonical name of its own. */
@Implements(MediaCodec::class)
class NamedShadowMediaCodec : ShadowMediaCodec() {
    @Implementation
    protected fun getCanonicalName(): String = DECODER_NAME
}

/** Installs an AVC decoder that copies its input out and hands each input to [decoded]. */
fun addAvcDecoder(decoded: (ByteArray) -> Unit = {}) {
    ShadowMediaCodec.addDecoder(
        MediaFormat.MIMETYPE_VIDEO_AVC,
        ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, output ->
            decoded(ByteArray(input.remaining()).also { input.duplicate().get(it) })
            output.put(input)
        },
    )
}

fun awaitSnapshot(condition: (ReceiverSnapshot) -> Boolean): ReceiverSnapshot {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition(ReceiverStateBus.snapshot)) {
        check(System.currentTimeMillis() < deadline) { "Timed out at ${ReceiverStateBus.snapshot}" }
        Thread.sleep(10)
    }
    return ReceiverStateBus.snapshot
}

/** Plays the Mac's part: connects to the receiver's port and writes its messages. */
fun sendTo(port: Int, messages: DataOutputStream.() -> Unit) {
    Socket(InetAddress.getLoopbackAddress(), port).use { socket ->
        DataOutputStream(socket.getOutputStream()).apply(messages).flush()
    }
}

fun DataOutputStream.writeByteArray(data: ByteArray) {
    writeInt(data.size)
    write(data)
}

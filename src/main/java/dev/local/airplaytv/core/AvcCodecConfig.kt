package dev.local.airplaytv.core

import java.nio.ByteBuffer

/**
 * Turns the sender's AVC (length-prefixed) data into Annex B, where each NAL unit follows a
 * 00 00 00 01 start code.
 */
object AvcCodecConfig {
    private val START_CODE = byteArrayOf(0, 0, 0, 1)

    /**
     * Reads an avcC record: every SPS, then every PPS, each behind a 2-byte big-endian length.
     */
    fun toAnnexBParameterSets(avcC: ByteArray): List<ByteArray> {
        // Bytes 0-4 hold version, profile, compatibility, level and the NAL length size.
        val record = ByteBuffer.wrap(avcC, 5, avcC.size - 5)
        val units = mutableListOf<ByteArray>()
        val spsCount = record.get().toInt() and 0x1f
        repeat(spsCount) { units += readUnit(record) }
        val ppsCount = record.get().toInt() and 0xff
        repeat(ppsCount) { units += readUnit(record) }
        return units
    }

    /**
     * Replaces the 4-byte big-endian length before each NAL unit of a frame by a start code.
     */
    fun toAnnexBAccessUnit(frame: ByteArray): ByteArray {
        val annexB = frame.copyOf()
        var offset = 0
        while (offset + 4 <= frame.size) {
            val length = ByteBuffer.wrap(frame, offset, 4).int
            if (length < 0) break
            START_CODE.copyInto(annexB, offset)
            offset += 4 + length
        }
        return annexB
    }

    private fun readUnit(record: ByteBuffer): ByteArray {
        val unit = ByteArray(record.short.toInt() and 0xffff)
        record.get(unit)
        return START_CODE + unit
    }
}

/*
 * Checks AvcCodecConfig's two conversions on hand-built inputs. Each expected output is the start
 * code 00 00 00 01 followed by a NAL unit.
 */
package dev.local.airplaytv.core

import dev.local.airplaytv.PPS
import dev.local.airplaytv.SPS
import dev.local.airplaytv.frame
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class AvcCodecConfigTest {
    private val startCode = byteArrayOf(0, 0, 0, 1)

    @Test
    fun parameterSetsComeOutInOrderBehindStartCodes() {
        val secondSps = byteArrayOf(0x67, 0x64)
        // 0xE2 masked with 0x1f gives two SPS entries, each behind a 2-byte length. The PPS count
        // byte, 1, follows them.
        val avcC = byteArrayOf(1, 0x64, 0, 0x28, 0xFF.toByte(), 0xE2.toByte(), 0, SPS.size.toByte()) + SPS +
            byteArrayOf(0, secondSps.size.toByte()) + secondSps + byteArrayOf(1, 0, PPS.size.toByte()) + PPS

        val units = AvcCodecConfig.toAnnexBParameterSets(avcC)

        assertEquals(listOf(startCode + SPS, startCode + secondSps, startCode + PPS).map { it.toList() }, units.map { it.toList() })
    }

    @Test
    fun frameOfTwoUnitsGetsAStartCodeBeforeEach() {
        val idr = byteArrayOf(0x65, 0x88.toByte(), 0x84.toByte())
        val sei = byteArrayOf(0x06, 0x05)

        // frame() puts a 4-byte length in front of each unit, so the expected output has the same
        // size, with each length replaced by a start code.
        assertArrayEquals(startCode + sei + startCode + idr, AvcCodecConfig.toAnnexBAccessUnit(frame(sei, idr)))
    }
}

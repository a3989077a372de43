/*
 * Pins ByteUtils and CheckSumCalculator to values worked out apart from them. The encoders are
 * compared with hand-written arrays or ByteBuffer output in both byte orders, and the hex helpers
 * with fixed strings. The checksums are compared with a separately computed CRC, a plain XOR, the
 * published MD5 of "abc" and the JDK's digest of a temp file.
 */
package com.lorrara.common

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

/** L13: ByteUtils and CheckSumCalculator against values known independently. */
class BytesAndSumsTest {
    /**
     * Takes Ints so literals above 127 can be written without casts; toByte keeps the low eight
     * bits, so 0xAB becomes -85.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
    private fun order(o: ByteOrder, n: Long) = ByteBuffer.allocate(8).order(o).putLong(n).array()

    @Test
    fun conversionsAndHex() {
        assertArrayEquals(bytes(0x78, 0x56, 0x34, 0x12), ByteUtils.getIntBytes(0x12345678))
        assertArrayEquals(bytes(0x12, 0x34, 0x56, 0x78), ByteUtils.getIntBytesInverse(0x12345678))
        assertArrayEquals(bytes(0x34, 0x12), ByteUtils.getShortBytes(0x1234))
        val n = -0x0123456789ABCDEFL
        assertArrayEquals(order(ByteOrder.LITTLE_ENDIAN, n), ByteUtils.getBytes(n))
        assertArrayEquals(order(ByteOrder.BIG_ENDIAN, n), ByteUtils.getBytesInverse(n))
        // Only the low four bytes of 0x123456789 are kept, highest first: 0x23456789.
        assertArrayEquals(bytes(0x23, 0x45, 0x67, 0x89), ByteUtils.getLongFourBytesInverse(0x123456789L))
        assertEquals(255, ByteUtils.uByte2int(0xFF.toByte()))

        assertEquals("00AB7F80", ByteUtils.bytesToHexString(bytes(0x00, 0xAB, 0x7F, 0x80)))
        // An empty array gives null, not an empty hex string.
        assertNull(ByteUtils.bytesToHexString(ByteArray(0)))
        assertArrayEquals(bytes(0x0A, 0xFF, 0x80), ByteUtils.getBytesFromString("0aFf80"))
        assertEquals(258, ByteUtils.getIntFromString("0102"))
        // An odd digit count and a ten-digit string both yield -1 rather than throwing.
        assertEquals(-1, ByteUtils.getIntFromString("102"))
        assertEquals(-1, ByteUtils.getIntFromString("0102030405"))
        assertTrue(ByteUtils.containBytes(listOf(bytes(1), bytes(1, 2)), bytes(1, 2)))
        assertFalse(ByteUtils.containBytes(listOf(bytes(1, 2, 3)), bytes(1, 2)))
    }

    @Test
    fun crcXorAndMd5() {
        // The leading x makes offsets matter. Offset 1 with length 9 covers exactly "123456789",
        // and offset 3 with length 4 covers '3' to '6'. That XOR is 0x33^0x34=0x07, ^0x35=0x32,
        // ^0x36=0x04.
        val data = "x123456789".toByteArray()
        // CRC-32/MPEG-2 (0x04C11DB7, init all ones, no reflection or final XOR) with each byte fed
        // as the 32-bit word 0x000000nn, worked out apart from this code: 0x1556F485, little-endian.
        assertArrayEquals(bytes(0x85, 0xF4, 0x56, 0x15), CheckSumCalculator.checksum(data, 1, 9))
        assertEquals(0x33 xor 0x34 xor 0x35 xor 0x36, CheckSumCalculator.checksumCRC8(data, 3, 4).toInt())

        // RFC 1321 test suite: MD5("abc").
        assertArrayEquals("900150983cd24fb0d6963f7d28e17f72".toByteArray(), CheckSumCalculator.encodeByMD5("abc".toByteArray()))
        val file = File.createTempFile("md5", ".bin").apply { deleteOnExit(); writeBytes(ByteArray(10_000) { it.toByte() }) }
        val expected = MessageDigest.getInstance("MD5").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
        assertEquals(expected, CheckSumCalculator.checkMd5(file))
        // A missing file makes checkMd5 throw NumberFormatException instead of returning a value,
        // so callers have to catch it.
        assertThrows(NumberFormatException::class.java) { CheckSumCalculator.checkMd5(File(file.path + ".missing")) }
    }
}

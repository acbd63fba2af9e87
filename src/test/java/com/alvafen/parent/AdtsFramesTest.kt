package com.alvafen.parent

import java.io.ByteArrayInputStream
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class AdtsFramesTest {
    @Test fun readsFramesWithAndWithoutCrcUntilACleanEnd() {
        val input = ByteArrayInputStream(adts(byteArrayOf(1, 2, 3)) + adts(byteArrayOf(4, 5), withCrc = true))
        assertArrayEquals(byteArrayOf(1, 2, 3), AdtsFrames.next(input))
        assertArrayEquals(byteArrayOf(4, 5), AdtsFrames.next(input))
        assertNull(AdtsFrames.next(input))
        assertEquals(64_000L, AdtsFrames.timeUs(3))
    }

    @Test fun rejectsUnsupportedAndCutFrames() {
        val stereo = adts(byteArrayOf(1)).also { it[3] = (it[3].toInt() or 0x80).toByte() }
        assertEquals("Unsupported recording frame; expected AAC-LC 48 kHz mono",
            assertThrows(IOException::class.java) { AdtsFrames.next(ByteArrayInputStream(stereo)) }.message)
        val cut = adts(byteArrayOf(1, 2, 3)).copyOf(8)
        assertEquals("Recording contains an incomplete AAC frame",
            assertThrows(IOException::class.java) { AdtsFrames.next(ByteArrayInputStream(cut)) }.message)
    }
}

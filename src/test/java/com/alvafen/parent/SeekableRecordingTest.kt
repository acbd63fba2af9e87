package com.alvafen.parent

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SeekableRecordingTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test fun copiesEveryFrameInOrder() {
        val source = File(context.cacheDir, "in.aac").apply { writeBytes(adts(byteArrayOf(1, 2), byteArrayOf(3), byteArrayOf(4, 5, 6))) }
        val output = runBlocking { seekableRecording(context, source) }
        // Robolectric's MediaMuxer writes the samples' bytes as they come.
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5, 6), output.readBytes())
    }

    @Test fun emptySourceThrowsAndLeavesNoFile() {
        val source = File.createTempFile("empty", ".aac")
        assertEquals("Recording contains no audio frames",
            assertThrows(IllegalStateException::class.java) { runBlocking { seekableRecording(context, source) } }.message)
        assertEquals(0, context.cacheDir.listFiles()!!.size)
    }
}

package com.alvafen.shared

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.webrtc.AudioTrack

@RunWith(RobolectricTestRunner::class)
class AudioRtcTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test fun receiverAndSourceConnect() = runBlocking {
        val recording = mutableListOf<Boolean>()
        val receiver = AudioRtc(context, emptyMap(), source = false)
        val source = AudioRtc(context, emptyMap(), source = true, recording = { recording += it })
        val offer = receiver.offer()
        // Each side gets the other's candidates before its remote description: queued, then flushed.
        source.candidates(receiver.drain())
        val answer = source.answer(offer)
        receiver.candidates(source.drain())
        receiver.accept(answer)
        assertEquals("CONNECTED", receiver.state)
        assertEquals("CONNECTED", source.state)
        Thread.sleep(20)
        receiver.sampleStats()
        assertTrue(receiver.bytesReceived > 0)
        assertNotNull(receiver.roundTripMs)
        receiver.volume(1.5)
        val remote = AudioRtc::class.java.getDeclaredField("remote").apply { isAccessible = true }.get(receiver) as AudioTrack
        assertEquals(1.0, remote.volume, 0.0)
        assertEquals(listOf(true), recording)
        source.close()
        assertEquals(false, recording.last())
        val reports = recording.size
        source.close()
        assertEquals(reports, recording.size)
        receiver.close()
    }

    @Test fun eachSideOnlyPlaysItsPart() {
        val source = AudioRtc(context, emptyMap(), source = true)
        val receiver = AudioRtc(context, emptyMap(), source = false)
        assertThrows(IllegalStateException::class.java) { runBlocking { source.offer() } }
        assertThrows(IllegalStateException::class.java) { runBlocking { receiver.answer("") } }
        source.close()
        receiver.close()
    }
}

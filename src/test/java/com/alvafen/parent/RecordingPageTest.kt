package com.alvafen.parent

import android.media.MediaPlayer
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class RecordingPageTest {
    private val frames = 1500
    // The second recording's first frame says 44.1 kHz.
    @get:Rule(order = 0) val backend = BackendRule(mapOf("child-mia" to listOf(
        adts(*Array(frames) { byteArrayOf(1, 2, 3, 4) }), adts(byteArrayOf(1)).also { it[2] = 0x50 })))
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    // The host tells Robolectric's MediaPlayer what the served frames last: 1024 samples at 48 kHz each.
    private val media = ShadowMediaPlayer.MediaInfo(frames * 1024 * 1000 / 48_000, 0)

    @Before fun host() = ShadowMediaPlayer.setMediaInfoProvider { media }

    private fun open(recording: Int) {
        app.signIn(backend.url)
        app.waitForText("Mia • Online recently")
        app.onAllNodesWithText("Select")[0].performClick()
        app.waitForText("Listen")
        app.onAllNodesWithText("Listen")[recording].performClick()
    }

    @Test fun servedRecordingPlaysSeeksAndRestarts() {
        open(0)
        app.waitForText("Ready")
        app.onNodeWithText("00:00 / 00:32").assertExists()
        app.click("Play")
        app.waitForText("Playing")
        app.click("Pause")
        app.waitForText("Paused")
        repeat(3) { app.click("+15s") }
        app.waitForText("00:32 / 00:32")
        app.click("-15s")
        app.waitForText("00:17 / 00:32")
        app.click("Play")
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS)
        app.waitForText("Finished")
        app.click("Play")
        app.waitForText("Playing")
        app.onNodeWithText("00:00 / 00:32").assertExists()
    }

    @Test fun unsupportedRecordingShowsTheErrorAndLeavesNoFile() {
        open(1)
        app.waitForText("Unsupported recording frame; expected AAC-LC 48 kHz mono")
        assertEquals(emptyList<String>(), app.activity.cacheDir.list()!!.toList())
    }

    @Test fun failingPlayerDisablesTheControls() {
        media.scheduleErrorAtOffset(1_000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        open(0)
        app.waitForText("Ready")
        app.click("Play")
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        app.waitForText("This recording could not be played")
        for (control in listOf("Play", "-15s", "+15s")) app.onNodeWithText(control).assertIsNotEnabled()
    }
}

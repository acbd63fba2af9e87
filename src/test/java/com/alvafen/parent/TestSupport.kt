package com.alvafen.parent

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.junit.rules.ExternalResource

/** Starts stubs/backend.py on a free port with stubs/seed.json and the given recordings (ADTS bytes). */
class BackendRule(private val recordings: Map<String, List<ByteArray>> = emptyMap()) : ExternalResource() {
    lateinit var url: String
    private lateinit var process: Process

    override fun before() {
        val dir = Files.createTempDirectory("backend").toFile()
        val seed = JSONObject(File("stubs/seed.json").readText())
        seed.put("recordings", JSONObject(recordings.mapValues { (device, files) ->
            JSONArray(files.mapIndexed { i, bytes -> File(dir, "$device-$i.aac").apply { writeBytes(bytes) }.name })
        }))
        File(dir, "seed.json").writeText(seed.toString())
        process = ProcessBuilder("python3", "stubs/backend.py", "0", File(dir, "seed.json").path)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        url = "http://127.0.0.1:${process.inputStream.bufferedReader().readLine()}/index.php"
    }

    override fun after() { process.destroy() }
}

/** ADTS frames of AAC-LC 48 kHz mono, each with the given payload; withCrc adds a two-byte CRC. */
fun adts(vararg payloads: ByteArray, withCrc: Boolean = false): ByteArray = ByteArrayOutputStream().apply {
    for (payload in payloads) {
        val length = payload.size + if (withCrc) 9 else 7
        write(byteArrayOf(0xff.toByte(), if (withCrc) 0xf0.toByte() else 0xf1.toByte(), 0x4c, (0x40 or (length shr 11)).toByte(),
            (length shr 3).toByte(), ((length and 7) shl 5 or 0x1f).toByte(), 0xfc.toByte()))
        if (withCrc) write(byteArrayOf(0x12, 0x34))
        write(payload)
    }
}.toByteArray()

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Clicks the control once it is enabled, so that a task still running doesn't swallow the click. */
fun ComposeTestRule.click(text: String) {
    waitUntil(10_000) { onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithText(text).performClick()
}

fun ComposeTestRule.type(field: String, text: String) = onNodeWithText(field).performTextReplacement(text)

/** Connects Setup to the stand-in and signs in as the seed's parent. */
fun ComposeTestRule.signIn(url: String, password: String = "family-secret") {
    type("HTTPS API endpoint", url)
    click("Connect")
    waitForText("Parent sign-in")
    type("Email", "parent@example.com")
    type("Password", password)
    click("Sign in")
}

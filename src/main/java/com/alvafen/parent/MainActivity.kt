package com.alvafen.parent

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import com.alvafen.shared.Cloud
import com.alvafen.shared.Field
import com.alvafen.shared.LGTheme
import com.alvafen.shared.Page
import com.alvafen.shared.Panel
import com.alvafen.shared.Setup
import com.alvafen.shared.millis
import com.alvafen.shared.stamp
import java.io.File
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Cloud.init(this)
        setContent { LGTheme { ParentApp(this) } }
    }
}

fun deviceOf(device: MutableState<String?>) = device.value
fun setDevice(device: MutableState<String?>, value: String?) { device.value = value }
fun setConfirm(confirm: MutableState<Boolean>, value: Boolean) { confirm.value = value }
fun setSigned(signed: MutableState<Boolean>, value: Boolean) { signed.value = value }
fun passwordOf(password: MutableState<String>) = password.value
fun setPassword(password: MutableState<String>, value: String) { password.value = value }
fun setMessage(message: MutableState<String>, value: String) { message.value = value }
fun childNameOf(childName: MutableState<String>) = childName.value

/**
 * Busy disables the task buttons while the block runs. The message is cleared first and shows the
 * block's error if it throws.
 */
fun runTask(scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String>, block: suspend () -> Unit) {
    scope.launch {
        busy.value = true
        setMessage(message, "")
        try { block() } catch (e: Exception) { setMessage(message, e.localizedMessage ?: "Something went wrong") }
        finally { busy.value = false }
    }
}

suspend fun confirmTask(device: MutableState<String?>, code: MutableState<String>) {
    val r = Cloud.call("pair", mapOf("code" to code.value.trim()))
    setDevice(device, r["deviceId"] as String)
    code.value = ""
}

/** Downloads a recording's ADTS bytes to the cache directory and returns its seekable copy. */
suspend fun openRecording(context: Context, id: Any?): File {
    val download = File.createTempFile("download-", ".aac", context.cacheDir)
    try {
        download.writeBytes(Base64.getDecoder().decode(Cloud.call("recording", mapOf("id" to id))["audio"] as String))
        return seekableRecording(context, download)
    } finally { download.delete() }
}

@Composable fun ParentApp(context: Context) {
    var configured by remember { mutableStateOf(Cloud.configured) }
    val signed = remember { mutableStateOf(Cloud.token != null) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    if (!configured) Setup(context) { configured = true }
    else if (!signed.value) SignIn(scope, signed, busy, message)
    else ParentPage(context, scope, signed, busy, message)
}

@Composable fun SignIn(scope: CoroutineScope, signed: MutableState<Boolean>, busy: MutableState<Boolean>, message: MutableState<String>) {
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    Page("Parent sign-in") {
        Field("Email", email.value, { email.value = it })
        Field("Password", passwordOf(password), { setPassword(password, it) }, secret = true)
        Button({ runTask(scope, busy, message) {
            Cloud.token = Cloud.call("login", mapOf("email" to email.value.trim(), "password" to passwordOf(password)), auth = false)["token"] as String
            setSigned(signed, true)
        } }, enabled = !busy.value) { Text("Sign in") }
        if (busy.value) LinearProgressIndicator()
        Text(message.value)
    }
}

@Suppress("UNCHECKED_CAST")
@Composable fun ParentPage(context: Context, scope: CoroutineScope, signed: MutableState<Boolean>, busy: MutableState<Boolean>, message: MutableState<String>) {
    val device = remember { mutableStateOf<String?>(null) }
    val confirm = remember { mutableStateOf(false) }
    val code = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val childName = remember { mutableStateOf("") }
    var children by remember { mutableStateOf(emptyMap<String, Map<String, Any>>()) }
    var history by remember { mutableStateOf(emptyList<Map<String, Any?>>()) }
    var recordings by remember { mutableStateOf(emptyList<Map<String, Any?>>()) }
    var playback by remember { mutableStateOf<File?>(null) }
    val load: suspend () -> Unit = {
        children = Cloud.call("devices")["devices"] as Map<String, Map<String, Any>>
        deviceOf(device)?.let { id ->
            history = Cloud.call("history", mapOf("deviceId" to id))["commands"] as List<Map<String, Any?>>
            recordings = Cloud.call("recordings", mapOf("deviceId" to id))["recordings"] as List<Map<String, Any?>>
        }
    }
    // Loads when the page opens and when another child is selected; each task of the page loads again.
    LaunchedEffect(deviceOf(device)) {
        try { load() } catch (e: Exception) { if (isActive) setMessage(message, e.localizedMessage ?: "Loading failed") }
    }
    Page("Children") {
        Text(message.value)
        if (busy.value) LinearProgressIndicator()
        children.forEach { (id, child) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton({ setDevice(device, id); childName.value = child["name"].toString() }) { Text("Select") }
                ChildStatusText(id, child, device)
            }
        }
        Field("Pairing code", code.value, { code.value = it })
        Button({ setConfirm(confirm, true) }, enabled = !busy.value) { Text("Pair a child") }
        if (confirm.value) AlertDialog({ setConfirm(confirm, false) },
            confirmButton = { ConfirmActionButton(scope, confirm, device, code, busy, message) },
            dismissButton = { DismissConfirmButton(confirm) },
            title = { Text("Pair the child with code ${code.value.trim()}?") })
        if (deviceOf(device) != null) {
            Field("Child name", childNameOf(childName), { childName.value = it })
            Button({ runTask(scope, busy, message) { renameChildTask(device, childName, message); load() } }, enabled = !busy.value) { Text("Save name") }
            Button({ runTask(scope, busy, message) { sendCommandTask("record", mapOf("seconds" to 60), device, message); load() } },
                enabled = !busy.value) { Text("Record 60 seconds") }
            Text("Execution history", style = MaterialTheme.typography.titleMedium)
            history.forEach { Panel(it["type"].toString(), "${it["status"]} • ${stamp(millis(it["created"]))}") }
            Text("Recordings", style = MaterialTheme.typography.titleMedium)
            recordings.forEach { recording ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton({ runTask(scope, busy, message) {
                        val file = openRecording(context, recording["id"])
                        playback?.delete()
                        playback = file
                        load()
                    } }, enabled = !busy.value) { Text("Listen") }
                    Text(stamp(millis(recording["created"])))
                }
            }
            playback?.let { RecordingPlayback(it) }
        }
        Field("Password", passwordOf(password), { setPassword(password, it) }, secret = true)
        Button({ runTask(scope, busy, message) { reauthTask(password, message); load() } }, enabled = !busy.value) { Text("Authorize sensitive actions") }
        Button({ runTask(scope, busy, message) { logoutTask(this, signed, device) } }, enabled = !busy.value) { Text("Sign out") }
    }
}

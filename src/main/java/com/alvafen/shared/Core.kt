/*
 * Provides shared helpers and Compose building blocks for the app's screens, plus the first-run
 * endpoint setup screen. Setup renders inside Page and uses Field for input. It reads the saved
 * endpoint from the "cloud" preferences. On Connect it configures Cloud and calls its "health"
 * action, invoking onReady only when the reply names the service as AlvaFen. Any exception during
 * those steps resets Cloud and shows the message instead, while stamp and millis turn numeric
 * timestamps into display text.
 */
package com.alvafen.shared

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/**
 * Null and zero both mean no timestamp, so stamp(0L) returns "Not available"; any other value is
 * formatted in the device locale's default date and time style.
 */
fun stamp(ms: Long?): String = if (ms == null || ms == 0L) "Not available" else
    DateFormat.getDateTimeInstance().format(Date(ms))

/**
 * Accepts any Number and truncates fractions, so a Double of 1.5 gives 1; non-numeric values such
 * as strings yield null.
 */
fun millis(v: Any?): Long? = (v as? Number)?.toLong()

fun Context.link(url: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

/**
 * Only primary, background and surface are overridden; every other color role keeps the dark
 * scheme's defaults.
 */
@Composable
fun LGTheme(content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = darkColorScheme(
        primary = Color(0xFF67E8C2),
        background = Color(0xFF0B1220),
        surface = Color(0xFF172235),
    ), content = content
)

@Composable
fun Page(title: String, content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxSize()) {
        // Insets are applied before scrolling so content stays clear of the system bars, and the
        // 20dp padding sits inside the scrolled area.
        Column(
            Modifier
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(title, style = MaterialTheme.typography.headlineMedium)
            content()
        }
    }
}

@Composable
fun Panel(title: String, body: String) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(body)
        }
    }
}

@Composable
fun Field(label: String, value: String, onChange: (String) -> Unit, secret: Boolean = false) =
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None)

/**
 * The url state is seeded once from saved preferences and falls back to the example endpoint when
 * nothing is stored.
 */
@Composable
fun Setup(c: Context, onReady: () -> Unit) {
    var url by remember {
        mutableStateOf(c.getSharedPreferences("cloud", Context.MODE_PRIVATE)
            .getString("url", "https://api.example/index.php")!!)
    }
    var error by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Page("Connect AlvaFen") {
        Text("Enter the isolated HTTPS API endpoint on your Hostinger hosting, e.g. https://guard.example.com/index.php. " +
                "Deploy the supplied PHP backend first.")
        Field("HTTPS API endpoint", url, { url = it })
        // The coroutine runs in the composition's scope, so it is cancelled if Setup leaves the
        // composition.
        Button(onClick = {
            scope.launch {
                // While busy is true the button is disabled and the progress bar shows, so a
                // second connection attempt cannot start until finally runs.
                busy = true
                try {
                    // Trimming lets a pasted address with leading or trailing spaces be used as
                    // entered.
                    Cloud.configure(c, url.trim())
                    // The endpoint must identify itself as a AlvaFen backend before it is accepted
                    val health = Cloud.call("health", auth = false)
                    // require throws IllegalArgumentException with this message, and the catch
                    // below shows that message to the user.
                    require(health["service"] == "AlvaFen") { "This is not a AlvaFen API" }
                    onReady()
                } catch (e: Exception) {
                    // A failed check clears the stored endpoint so a later call cannot reach a
                    // host that was never accepted as a AlvaFen backend.
                    Cloud.resetConfiguration()
                    // Falls back to a fixed message when the exception carries no localized text.
                    error = e.localizedMessage ?: "Connection failed"
                } finally { busy = false }
            }
        }, enabled = !busy) { Text("Connect") }
        if (busy) LinearProgressIndicator()
        Text(error)
    }
}

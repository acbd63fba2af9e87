package com.alvafen.shared

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's one client of the family's backend: each call POSTs {"action": NAME, ...params} as JSON
 * to the stored endpoint and gives back the JSON reply as a map. The endpoint and the session token
 * live in the "cloud" preferences, so a session survives a restart.
 */
object Cloud {
    private lateinit var prefs: SharedPreferences

    fun init(c: Context) { prefs = c.applicationContext.getSharedPreferences("cloud", Context.MODE_PRIVATE) }

    val configured get() = prefs.contains("url")

    var token: String?
        get() = prefs.getString("token", null)
        set(value) = prefs.edit().putString("token", value).apply()

    fun configure(c: Context, url: String) { init(c); prefs.edit().putString("url", url).apply() }

    fun resetConfiguration() = prefs.edit().remove("url").apply()

    fun signOut() { token = null }

    suspend fun call(action: String, params: Map<String, Any?> = emptyMap(), auth: Boolean = true): Map<String, Any?> =
        withContext(Dispatchers.IO) {
            val connection = URL(prefs.getString("url", "")).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            if (auth) token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            connection.outputStream.use { it.write(JSONObject(params + ("action" to action)).toString().toByteArray()) }
            val failed = connection.responseCode >= 400
            val text = (if (failed) connection.errorStream else connection.inputStream).bufferedReader().use { it.readText() }
            val reply = JSONObject(text)
            if (failed) throw IOException(reply.optString("error", "HTTP ${connection.responseCode}"))
            plain(reply) as Map<String, Any?>
        }

    private fun plain(v: Any?): Any? = when (v) {
        is JSONObject -> v.keys().asSequence().associateWith { plain(v.get(it)) }
        is JSONArray -> List(v.length()) { plain(v.get(it)) }
        JSONObject.NULL -> null
        else -> v
    }
}

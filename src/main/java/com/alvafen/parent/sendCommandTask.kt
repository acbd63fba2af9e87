/*
 * Queues a command of the given type and payload for the selected device, then shows the id taken
 * from the call's result.
 */
package com.alvafen.parent

import androidx.compose.runtime.MutableState
import com.alvafen.shared.Cloud

suspend fun sendCommandTask(type: String, payload: Map<String,Any>, device: MutableState<String?>, message: MutableState<String>) {
    val r = Cloud.call("command", mapOf("deviceId" to deviceOf(device), "type" to type, "payload" to payload))
    setMessage(message, "Command queued: ${r["id"]}. Check execution history below.")
}

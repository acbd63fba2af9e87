/*
 * Renames the selected device through renameDevice with the name trimmed of surrounding
 * whitespace; the message is set only after the call returns.
 */
package com.alvafen.parent

import androidx.compose.runtime.MutableState
import com.alvafen.shared.Cloud

suspend fun renameChildTask(device: MutableState<String?>, childName: MutableState<String>, message: MutableState<String>) {
    Cloud.call("renameDevice", mapOf("deviceId" to deviceOf(device), "name" to childNameOf(childName).trim()))
    setMessage(message, "Child name saved")
}

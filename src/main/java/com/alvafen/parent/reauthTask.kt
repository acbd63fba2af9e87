/*
 * Sends the entered password to reauth; the password is blanked and success reported only once the
 * call returns.
 */
package com.alvafen.parent

import androidx.compose.runtime.MutableState
import com.alvafen.shared.Cloud

suspend fun reauthTask(password: MutableState<String>, message: MutableState<String>) {
    Cloud.call("reauth", mapOf("password" to passwordOf(password))); setPassword(password,""); setMessage(message,"Sensitive actions authorized for five minutes")
}

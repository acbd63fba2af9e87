/*
 * Confirm button that clears the confirm flag, then hands confirmTask on device and code to
 * runTask with scope, busy and message.
 */
package com.alvafen.parent

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

@Composable fun ConfirmActionButton(scope: CoroutineScope, confirm: MutableState<Boolean>, device: MutableState<String?>, code: MutableState<String>, busy: MutableState<Boolean>, message: MutableState<String>) {
    // The flag is reset before the task starts, whatever the task's outcome.
    TextButton({ setConfirm(confirm, false); runTask(scope,busy,message){ confirmTask(device,code) } }) { Text("Confirm") }
}

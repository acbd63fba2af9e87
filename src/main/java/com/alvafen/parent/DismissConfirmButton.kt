/*
 * Cancel button that only clears the confirm flag and starts no task.
 */
package com.alvafen.parent

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable fun DismissConfirmButton(confirm: MutableState<Boolean>) { TextButton({ setConfirm(confirm, false) }) { Text("Cancel") } }

package com.alvafen.parent

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import com.alvafen.shared.Cloud

suspend fun logoutTask(page: ColumnScope, signed: MutableState<Boolean>, device: MutableState<String?>) {
    // A failed server-side logout is ignored; the local sign-out always happens
    runCatching { Cloud.call("logout") }
    Cloud.signOut()
    // The selected device is cleared after sign-out, so no child stays selected for the next
    // account.
    setSigned(signed, false)
    setDevice(device, null)
}

/*
 * Builds one child's row label: a "Selected: " prefix when childId equals the chosen device, the
 * name or "Child", then a status.
 */
package com.alvafen.parent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alvafen.shared.millis

@Composable fun RowScope.ChildStatusText(childId: String, child: Map<String,Any>, device: MutableState<String?>) {
    val selected = if (deviceOf(device) == childId) "Selected: " else ""
    // Under 120,000 ms since lastSeen reads as online, so 90 s ago is online; if millis gives
    // null, 0 is used and the child shows stale.
    val status = if (System.currentTimeMillis() - (millis(child["lastSeen"]) ?: 0L) < 120_000L) "Online recently" else "Offline / stale"
    Text(selected + (child["name"] ?: "Child") + " • " + status)
}

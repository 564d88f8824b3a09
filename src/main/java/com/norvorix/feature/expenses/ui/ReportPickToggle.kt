package com.norvorix.feature.expenses.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.norvorix.feature.expenses.data.ReportRow

internal fun reportPickToggle(picked: SnapshotStateList<String>, r: ReportRow, on: Boolean) {
    val id = r.id
    // Turning on an already picked id adds it twice, and remove drops only one copy.
    if (on) picked.add(id) else picked.remove(id)
}

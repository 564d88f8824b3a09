/*
 * Puts a report row's id into, or takes it out of, the picked list according to on.
 */
package com.norvorix.feature.expenses.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.norvorix.feature.expenses.data.ReportRow

internal fun reportPickToggle(picked: SnapshotStateList<String>, r: ReportRow, on: Boolean) {
    if (on) picked.add(r.id) else picked.remove(r.id)
}

/*
 * A checkbox callback that adds the row's report id to the shared picked list when checked and
 * removes it when unchecked.
 */
package com.norvorix.feature.expenses.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.norvorix.feature.expenses.data.InboxRow

internal class ApprovalRowToggle(private val picked: SnapshotStateList<String>, private val row: InboxRow) :
    (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        if (on) picked.add(row.reportId) else picked.remove(row.reportId)
    }
}

/*
 * Shows whether the row's report id is in the shared picked list and edits that list through
 * ApprovalRowToggle.
 */
package com.norvorix.feature.expenses.ui

import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.norvorix.feature.expenses.data.InboxRow

@Composable
internal fun ApprovalRowCheckbox(picked: SnapshotStateList<String>, row: InboxRow) {
    Checkbox(
        checked = row.reportId in picked,
        onCheckedChange = remember(row) { ApprovalRowToggle(picked, row) },
    )
}

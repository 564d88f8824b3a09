/*
 * Lays out a row's claimed total above a single chip.
 */
package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.norvorix.feature.expenses.data.InboxRow

@Composable
internal fun ColumnScope.ApprovalRowTrailing(row: InboxRow) {
    Text(rupees(row.totalClaimed), style = MaterialTheme.typography.titleSmall)
    // Risk flags outrank the step, so 1 gives "1 flag" and 3 gives "3 flags"; zero or fewer shows
    // the step instead.
    if (row.riskFlags > 0) Chip("${row.riskFlags} flag${if (row.riskFlags == 1) "" else "s"}", ChipTone.Warning)
    else Chip(row.step, ChipTone.Info)
}

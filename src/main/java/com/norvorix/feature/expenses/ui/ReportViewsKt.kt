package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norvorix.core.ui.common.Section
import com.norvorix.feature.expenses.data.EntryRow
import com.norvorix.feature.expenses.data.Receipt
import com.norvorix.feature.expenses.data.ReportDetail
import com.norvorix.feature.expenses.data.ReportRow

fun LazyListScope.reportBody(
    r: ReportRow,
    d: ReportDetail,
    viewer: Viewer,
    onEntry: ((EntryRow) -> Unit)?,
    onReceipt: (Receipt) -> Unit,
    entryActions: @Composable (EntryRow) -> Unit,
) {
    // This section is always emitted, even when there are no flags.
    item {
        Section("Audit flags") {
            r.riskFlags.forEach { f ->
                Row(verticalAlignment = Alignment.Top) {
                    Chip(
                        f.severity,
                        when (f.severity) {
                            "hard" -> ChipTone.Danger
                            "soft" -> ChipTone.Warning
                            else -> ChipTone.Neutral
                        },
                    )
                    Spacer(Modifier.width(8.dp))
                    // Weight 1f gives the message the width left after the chip and spacer, so
                    // long text wraps instead of pushing the chip out.
                    Text(f.message, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
    item {
        SectionTitle("Expenses (${d.entries.size})")
    }
    // One lazy item per entry, so off-screen cards are not composed.
    d.entries.forEach { e ->
        item {
            // Entries are only clickable when an entry handler is supplied.
            EntryCard(e, viewer, onEntry?.let { { it(e) } }, onReceipt, entryActions)
        }
    }
    item {
        Section("Receipts not attached to an expense") {
            d.unattachedReceipts.forEach { rc ->
                ReceiptRow(rc, { onReceipt(rc) })
            }
        }
    }
    item {
        Section("Approval trail") {
            // Only approvals whose current flag is true are listed; all others are dropped from
            // the trail.
            d.approvals.filter { it.current }.forEach { a ->
                ApprovalLine(a.name, a.approverName, a.status, a.actedByName, a.actedAt, a.comment)
            }
        }
    }
}

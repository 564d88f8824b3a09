package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norvorix.core.Dates
import com.norvorix.core.ui.common.Callout
import com.norvorix.core.ui.common.Faint
import com.norvorix.core.ui.common.Tone
import com.norvorix.feature.expenses.data.ReportDetail
import com.norvorix.feature.expenses.data.ReportRow
import com.norvorix.feature.expenses.local.ExpenseOp

@Composable
private fun ColumnScope.reportDetailColumn(
    viewer: Viewer,
    detail: ReportDetail,
    report: ReportRow,
    postings: List<PostingView>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(report.name, style = MaterialTheme.typography.titleLarge)
            val range = Dates.range(report.startDate, report.endDate)
            // listOfNotNull drops a null number, and ifBlank turns an empty range into null, so
            // the " · " separator appears only between two present parts.
            Faint(listOfNotNull(report.number, range.ifBlank { null }).joinToString(" · "))
        }
        ReportStatusChip(report.status)
    }

    // Claimants never see the employee line.
    if (viewer != Viewer.CLAIMANT) {
        Faint("${detail.employee.name} (${detail.employee.code})${detail.employee.department?.let { " · $it" } ?: ""}")
    }
    report.purpose?.takeIf { it.isNotBlank() }?.let {
        Text(it, style = MaterialTheme.typography.bodyMedium)
    }

    HorizontalDivider(Modifier.padding(vertical = 4.dp))
    KeyValue("Claimed", rupees(report.totalClaimed), emphasise = true)
    // The Approved row appears only when it differs from the claimed total.
    if (report.totalApproved != report.totalClaimed) KeyValue("Approved", rupees(report.totalApproved))
    KeyValue("Reimbursable to employee", rupees(report.totalReimbursable))
    // The input credit row is for finance viewers only, and is hidden when the credit is zero or
    // negative.
    if (viewer == Viewer.FINANCE && report.totalItc > 0) KeyValue("GST input credit", rupees(report.totalItc))
    detail.policy?.let { KeyValue("Policy", it.name) }

    // The callout and its spacer appear only when postingText returns a pair.
    postingText(report, detail.actions, postings)?.let { (text, tone) ->
        Spacer(Modifier.height(4.dp))
        Callout(text, tone)
    }
}

@Composable
private fun pendingChangesItem(pending: List<ExpenseOp>) {
    // The count drives the plural: 1 gives "1 change", 3 gives "3 changes".
    Callout(
        "${pending.size} change${if (pending.size == 1) "" else "s"} to this report waiting to send:",
        Tone.Warning,
    ) {
        pending.forEach { Text("• ${it.label}", style = MaterialTheme.typography.bodySmall) }
    }
}

package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.norvorix.core.Dates
import com.norvorix.core.ui.common.AppCard
import com.norvorix.core.ui.common.Faint
import com.norvorix.core.ui.common.Section
import com.norvorix.feature.expenses.data.AdvanceDetail
import com.norvorix.feature.expenses.data.AdvanceRow
import com.norvorix.feature.expenses.data.TravelLabels

// Composables that render one advance row and the detail sections (movements
// and approval trail) used by the advance body list.
@Composable
private fun AdvanceRowItem(a: AdvanceRow) {
    AppCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(a.purpose, style = MaterialTheme.typography.titleLarge)
                // Null parts are dropped before joining, so a missing number, employee or date
                // leaves no stray separator.
                Faint(listOfNotNull(
                    a.number, a.employeeName,
                    a.neededBy?.let { "needed by ${Dates.format(it)}" }
                ).joinToString(" · "))
            }
            Chip(TravelLabels.advanceStatus(a.status), travelTone(a.status))
        }
        TotalsBar("Requested", a.amount)
        // Each amount line appears only when above zero, so an advance that was never issued,
        // applied or repaid shows just the requested total.
        if (a.issuedAmount > 0) KeyValue("Issued", rupees(a.issuedAmount))
        if (a.appliedAmount > 0) KeyValue("Applied to reports", rupees(a.appliedAmount))
        if (a.repaidAmount > 0) KeyValue("Repaid", rupees(a.repaidAmount))
        if (a.outstanding > 0) KeyValue("Outstanding", rupees(a.outstanding), bold = true)
    }
}

// ── Movements + approvals ────────────────────────────────────────────────

@Composable
private fun LazyItemScope.AdvanceMovements(d: AdvanceDetail) {
    Section("Movements") {
        d.transactions.forEach {
            // The report number is appended only when the movement has one.
            KeyValue("${Dates.format(it.date)} · ${it.kind}" +
                (it.reportNumber?.let { n -> " · $n" } ?: ""), rupees(it.amount))
        }
    }
}

@Composable
private fun LazyItemScope.AdvanceApprovalTrail(d: AdvanceDetail) {
    // Only approvals flagged current are listed, so entries from earlier rounds never appear in
    // the trail.
    val current = d.approvals.filter { it.current }
    Section("Approval trail") {
        current.forEach {
            ApprovalLine(it.name, it.approverName, it.status, it.actedByName,
                reason = null, comment = it.comment)
        }
    }
}

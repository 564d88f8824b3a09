package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norvorix.core.ui.common.AppCard
import com.norvorix.core.ui.common.Section
import com.norvorix.feature.expenses.data.EstimateBasis
import com.norvorix.feature.expenses.data.TravelLabels
import com.norvorix.feature.expenses.data.TripDetail

// Lazy-list body that renders one trip: its request, estimate, cash advance,
// estimate comparison, approvals and blockers.
fun LazyListScope.tripBody(d: TripDetail) {
    val r = d.request
    item { AppCard { TripSummary(r) } }
    item {
        Section("Estimate (pre-trip \u2014 lives on the request)") {
            // With no rows, a placeholder replaces the list and no Total row is drawn.
            if (r.estimate.rows.isEmpty()) {
                Text("No estimate lines.", style = MaterialTheme.typography.bodySmall)
            } else {
                r.estimate.rows.forEach { row ->
                    KeyValue(row.category, rupees(row.amount) + " \u00b7 " + EstimateBasis.label(row.basis))
                }
                KeyValue("Total", rupees(r.estimate.total), strong = true)
            }
        }
    }
    // The whole section is skipped when the trip has no advance.
    d.advance?.let { a ->
        item {
            Section("Cash advance") {
                KeyValue(a.number + " \u00b7 " + TravelLabels.advanceStatus(a.status), rupees(a.amount))
                // Outstanding is listed only when above zero, so a zero or negative balance adds
                // no row.
                if (a.outstanding > 0L) KeyValue("Outstanding", rupees(a.outstanding))
            }
        }
    }
    // The comparison is only shown once there are actual reports to compare against.
    d.compare?.takeIf { it.rows.isNotEmpty() && d.reports.isNotEmpty() }?.let { c ->
        item {
            Section("Estimate vs actual") {
                c.rows.forEach { row ->
                    KeyValue(row.label, rupees(row.actual) + " of " + rupees(row.estimate))
                }
                KeyValue("Variance", rupees(c.totals.variance), strong = true)
            }
        }
    }
    // Approvals and Blockers sections are left out entirely when empty.
    if (d.approvals.isNotEmpty()) {
        item {
            Section("Approvals") {
                d.approvals.forEach { s ->
                    KeyValue("Step " + s.step.toString(), s.status.replace('_', ' '), s.approverName ?: s.roleCode ?: "")
                }
            }
        }
    }
    if (d.blockers.isNotEmpty()) {
        item {
            Section("Blockers") {
                d.blockers.forEach { b -> Text(b.message, style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
    // Leaves 24dp of space after the last section.
    item { Spacer(Modifier.height(24.dp)) }
}

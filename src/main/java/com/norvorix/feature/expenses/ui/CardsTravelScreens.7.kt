package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.norvorix.core.Dates
import com.norvorix.core.ui.common.Callout
import com.norvorix.core.ui.common.Faint
import com.norvorix.core.ui.common.Section
import com.norvorix.core.ui.common.Tone
import com.norvorix.feature.expenses.data.TravelLabels
import com.norvorix.feature.expenses.data.TripDetail
import com.norvorix.feature.expenses.data.TripRequest

@Composable
internal fun ColumnScope.tripCardContent(d: TripDetail, r: TripRequest) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The weight lets the text fill the row's spare width, keeping the chip at the end.
        Column(Modifier.weight(1f)) {
            Text(r.name, style = MaterialTheme.typography.titleLarge)
            Faint(
                r.number + " · " + r.fromCity + " → " + r.toCity +
                    " · " + TravelLabels.mode(r.travelMode),
            )
        }
        Chip(TravelLabels.status(r.status), r.status.travelTone())
    }
    // A blank name hides the whole line, code included.
    if (d.employee.name.isNotBlank()) {
        Faint(d.employee.name + " (" + d.employee.code + ")")
    }
    Faint(Dates.range(r.startDate, r.endDate))
    if (r.purpose.isNotBlank()) Text(r.purpose)
    TotalsBar(label = "Estimated", amount = r.totalEstimate)
}

@Composable
internal fun LazyItemScope.tripEstimatesItem(d: TripDetail, r: TripRequest) {
    Section(title = "Estimates") {
        d.estimates.forEach { e ->
            KeyValue(
                label = TravelLabels.category(e.category) +
                    (e.quantity?.let { " × $it" } ?: ""),
                value = e.amount.rupees(),
            )
            ViolationLines(e.violations)
        }
        // Request-level violations come after every per-line group.
        ViolationLines(r.violations)
    }
}

@Composable
internal fun LazyItemScope.tripApprovalsItem(d: TripDetail) {
    Section(title = "Approval trail") {
        // Only steps flagged current are listed, so earlier or superseded steps never appear in
        // this trail.
        d.approvals.filter { it.current }.forEach { step ->
            ApprovalLine(step.name, step.approverName, step.status, step.actedByName, null, step.comment)
        }
    }
}

@Composable
internal fun LazyItemScope.tripBlockersItem(d: TripDetail) {
    // All blocker messages share one danger callout, one message per line; an empty list yields
    // empty text.
    Callout(d.blockers.joinToString("\n") { it.message }, Tone.Danger)
}

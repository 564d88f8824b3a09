package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.norvorix.core.ui.common.Faint
import com.norvorix.feature.expenses.data.TravelInboxRow

// Body of a travel or advance row in the review list: its title, its summary lines,
// and the decision buttons shown when the row can still be processed.
@Composable
private fun ColumnScope.FinanceTravelRowBody(
    t: TravelInboxRow,
    canProcess: Boolean,
    verdict: MutableState<String?>,
) {
    Text(t.name, style = MaterialTheme.typography.titleSmall)
    // listOfNotNull drops a null number or route, so no empty "·" segment appears.
    Faint(listOfNotNull(if (t.type == "travel") "Trip" else "Advance", t.number, "${t.employeeName} (${t.employeeCode})", t.route).joinToString(" · "))
    KeyValue(if (t.type == "travel") "Estimate" else "Amount", rupees(t.amount), bold = true)
    // Shown only for a travel row whose advance is above zero; a null or zero advance hides the
    // line.
    t.advance?.let { if (t.type == "travel" && it > 0) KeyValue("Advance asked", rupees(it)) }
    if (canProcess) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // These buttons only record a pending verdict; nothing is decided here.
            TextButton(onClick = { verdict.value = "reject" }) { RejectLabel() }
            TextButton(onClick = { verdict.value = "send-back" }) { SendBackLabel() }
            Button(onClick = { verdict.value = "approve" }) { ApproveLabel() }
        }
    }
}

// Clears the pending verdict, then hands the chosen action and the remarks to the caller.
private fun decideAndReset(
    onDecide: (String, String) -> Unit,
    action: String,
    verdict: MutableState<String?>,
    remarks: String,
) {
    // Cleared before the callback, so the verdict is already null even if onDecide throws.
    verdict.value = null
    onDecide(action, remarks)
}

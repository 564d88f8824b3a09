package com.norvorix.feature.expenses.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.norvorix.core.Dates
import com.norvorix.core.ui.common.AppCard
import com.norvorix.core.ui.common.Faint
import com.norvorix.feature.expenses.data.EntryRow
import com.norvorix.feature.expenses.data.PaymentTypes

// =============================================================================
// Shared entry card
// =============================================================================

/**
 * The shared entry card. Viewer-aware: viewers other than [Viewer.CLAIMANT] get a button
 * that expands the details.
 *
 * [onReceipt] and [actions] are handed to the expanded details.
 */
@Composable
fun EntryCard(
    e: EntryRow,
    viewer: Viewer,
    modifier: Modifier = Modifier,
    onReceipt: ((EntryRow) -> Unit)? = null,
    actions: (@Composable (EntryRow) -> Unit)? = null,
) {
    // Starts collapsed and is only ever set to true, so the card never collapses again. The flag
    // is lost when the card leaves composition.
    var open by remember { mutableStateOf(false) }
    AppCard(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(kindIcon(e.kind, e.typeCode), null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                // Title falls back from merchant to type name to "Expense".
                Text(e.merchant ?: e.typeName ?: "Expense", style = MaterialTheme.typography.titleSmall)
                Faint(
                    listOfNotNull(
                        e.typeName,
                        Dates.format(e.date),
                        // Out-of-pocket is the default, so it isn't spelled out.
                        PaymentTypes.label(e.paymentType).takeIf { e.paymentType != "out_of_pocket" },
                    ).joinToString(" \u00b7 ")
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(money(e.amount, e.currency), style = MaterialTheme.typography.titleSmall)
                // The rupee conversion appears only for non-INR entries.
                if (e.currency != "INR") Faint(rupees(e.amountInr))
                // Compared with amountInr, not amount, so a foreign-currency entry approved in
                // full shows no approval line.
                if (e.approvedAmount != null && e.approvedAmount != e.amountInr) {
                    Text(
                        "Approved ${rupees(e.approvedAmount)}",
                        color = MaterialTheme.colorScheme.tertiary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A receipt on any itemisation counts as well as one on the entry itself.
            if (e.receipts.isNotEmpty() || e.itemisations.any { it.receipts.isNotEmpty() }) Pill("Receipt \u2713")
            if (e.personal) Pill("Personal")
            if (e.personalPortion > 0L) Pill("Personal ${rupees(e.personalPortion)}")
            if (e.itemisations.isNotEmpty()) Pill("Itemised")
            // Shown for a linked card transaction or a company-card payment type.
            if (e.cardTxnId != null || e.paymentType == "company_card") Pill("Card")
            // Shown only when mileageKm() is non-null. Uses the default locale with one decimal,
            // e.g. 12.34 gives "12.3 km".
            if (e.kind == "mileage") e.mileageKm()?.let { Pill("%.1f km".format(it)) }
        }
        // Entry violations come first, then each itemisation's in order.
        ViolationLines(e.violations + e.itemisations.flatMap { it.violations })
        e.justification?.takeIf { it.isNotBlank() }?.let { Faint("Justification: $it") }
        // Unlike the justification, a blank reason is still shown.
        e.adjustmentReason?.let { Faint("Adjusted: $it") }
        AnimatedVisibility(open) {
            entryCardDetails(e, viewer, actions, onReceipt)
        }
        // Claimants never get this button, so the details stay hidden for them.
        if (!open && viewer != Viewer.CLAIMANT) {
            TextButton(onClick = { open = true }, contentPadding = PaddingValues(0.dp)) {
                Text("Details")
            }
        }
        if (open && viewer == Viewer.CLAIMANT && actions == null) {
            e.receipts.isEmpty()
        }
    }
}

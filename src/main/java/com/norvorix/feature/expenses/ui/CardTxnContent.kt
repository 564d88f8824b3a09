/*
 * Renders one card transaction inside a column. A header row shows the merchant, a date, card and
 * type subtitle, and the amount with any foreign original. A second row shows a state chip, the
 * age and the report number, followed by one callout per suggested match and, for unreported or
 * unassigned charges, an add button. The button only stores the transaction in the caller's
 * `adding` state, so the caller decides what happens next.
 */
package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.norvorix.core.Dates
import com.norvorix.core.Money
import com.norvorix.core.ui.common.Callout
import com.norvorix.core.ui.common.Faint
import com.norvorix.core.ui.common.LoadState
import com.norvorix.feature.expenses.ExpenseModule
import com.norvorix.feature.expenses.data.CardTxn
import com.norvorix.feature.expenses.data.MyCards

import kotlinx.coroutines.CoroutineScope

/** Header row, state chips, match callouts and the add-to-report action for one card transaction. */
@Composable
internal fun ColumnScope.cardTxnContent(
    txn: CardTxn,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    module: ExpenseModule,
    data: LoadState<MyCards>,
    adding: MutableState<CardTxn?>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Outlined.CreditCard, contentDescription = null)
        Spacer(Modifier.width(10.dp))
        // Giving this column weight 1 lets it take the leftover width, which keeps the amount
        // column pinned to the right edge.
        Column(Modifier.weight(1f)) {
            Text(txn.merchant ?: "Card charge", style = MaterialTheme.typography.titleSmall)
            // listOfNotNull drops a missing card number or type name, so a charge with only a date
            // and type shows "date · type" with no stray separator.
            Faint(
                listOfNotNull(
                    Dates.format(txn.date),
                    txn.last4?.let { "•••• $it" },
                    txn.suggestedTypeName,
                ).joinToString(" · ")
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(rupees(txn.amount), style = MaterialTheme.typography.titleSmall)
            // The original amount appears only when both the currency and the amount are present.
            txn.originalCurrency?.let { c ->
                txn.originalAmount?.let { Faint("$c ${Money.format(it, false)}") }
            }
        }
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tone is chosen from the raw state string, and any state not listed falls back to
        // Neutral.
        Chip(
            txn.state.replace('_', ' '),
            when (txn.state) {
                "submitted" -> ChipTone.Info
                "unreported", "unassigned" -> ChipTone.Warning
                "approved" -> ChipTone.Success
                else -> ChipTone.Neutral
            },
        )
        // The check is strict, so a charge exactly 30 days old shows no age note.
        if (txn.ageDays > 30) {
            Faint("${txn.ageDays} days old")
        }
        txn.reportNumber?.let { Faint("in $it") }
    }
    txn.matches.forEach { m ->
        Callout(
            "Looks like \u201c${m.merchant ?: "an expense"}\u201d ${rupees(m.amountInr)} on " +
                    "${Dates.format(m.date)} in ${m.reportNumber}.",
        ) { CardMatchAction(scope, snackbar, module, txn, m, data) }
    }
    if (txn.state == "unreported" || txn.state == "unassigned") {
        // Keying remember on txn keeps the same lambda until a different transaction arrives, and
        // the trailing Unit makes it return Unit.
        val onAdd = remember(txn) { { adding.value = txn; Unit } }
        Button(onAdd, content = { Text("Add to a report") })
    }
}

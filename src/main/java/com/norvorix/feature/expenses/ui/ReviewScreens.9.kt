package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norvorix.core.ui.common.Faint
import com.norvorix.core.ui.common.LoadState
import com.norvorix.core.ui.common.act
import com.norvorix.feature.expenses.ExpenseModule
import com.norvorix.feature.expenses.data.EntryRow
import com.norvorix.feature.expenses.data.ExpenseAccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readAccess(access: State<ExpenseAccess>) = access.value

private fun readAdjusting(adjusting: MutableState<EntryRow?>) = adjusting.value

private fun writeAdjusting(adjusting: MutableState<EntryRow?>, row: EntryRow?) {
    adjusting.value = row
}

private fun readVerdict(verdict: MutableState<String?>) = verdict.value

private fun writeVerdict(verdict: MutableState<String?>, value: String?) {
    verdict.value = value
}

internal fun writeBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

private fun readBusy(busy: MutableState<Boolean>) = busy.value

private fun adjustWithEntry(e: EntryRow, adjusting: MutableState<EntryRow?>) {
    writeAdjusting(adjusting, e)
}

private fun adjustWithCorrection(c: EntryRow, adjusting: MutableState<EntryRow?>) {
    writeAdjusting(adjusting, c)
}

@Composable
private fun approvedAmountField(
    e: EntryRow,
    p: Long?,
    amount: MutableState<String>,
    reason: MutableState<String>
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Shows the claimed amount so the reviewer can see what will be left non-reimbursable.
        Faint("Claimed ${rupees(e.amountInr)}. The rest becomes non-reimbursable.")
        AmountField(
            label = "Approved amount",
            value = amount.value,
            onValueChange = { amount.value = it },
            supportingText = when {
                // The warning shows only for an amount over the claim; a null amount gets no
                // supporting text, though the button stays disabled.
                p != null && p > e.amountInr -> "Cannot exceed the claimed amount"
                else -> null
            }
        )
        OutlinedTextField(
            value = reason.value,
            // Reason is capped at 500 characters.
            onValueChange = { reason.value = it.take(500) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Reason") }
        )
    }
}

@Composable
private fun submitButton(
    p: Long?,
    e: EntryRow,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    x: ExpenseModule,
    id: String,
    data: LoadState,
    reason: MutableState<String>,
    adjusting: MutableState<EntryRow?>
) {
    // Enabled only with a parsed amount no greater than the claim and a non-blank reason;
    // approving the full claimed amount is allowed.
    TextButton(
        onClick = {
            submitAdjustment(scope, snackbar, adjusting, x, data, id, e, p, reason)
        },
        enabled = p != null && p <= e.amountInr && reason.value.isNotBlank()
    ) { Text("Adjust") }
}

private fun submitAdjustment(
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    adjusting: MutableState<EntryRow?>,
    x: ExpenseModule,
    data: LoadState,
    id: String,
    e: EntryRow,
    p: Long?,
    reason: MutableState<String>
) {
    // Cleared before the action is queued, so the adjusting editor closes at once rather than
    // waiting for the result.
    adjusting.value = null
    scope.act(snackbar, "Adjusted") {
        adjustedSubmitAction(x, data, id, e, p, reason)
    }
}

private fun onVerdictDecided(
    scope: CoroutineScope,
    verdict: MutableState<String?>,
    v: String,
    x: ExpenseModule,
    snackbar: SnackbarHostState,
    data: LoadState,
    busy: MutableState<Boolean>,
    id: String,
    comment: String
) {
    // Cleared before launching so the verdict prompt closes immediately instead of after the
    // decision completes.
    verdict.value = null
    // Uses a plain launch rather than act; snackbar and busy are passed in so decisionSubmitAction
    // handles its own messages and busy flag.
    scope.launch {
        decisionSubmitAction(v, x, snackbar, data, busy, id, comment)
    }
}

/*
 * Wraps reads and writes of the finance screen's tab, query, search and bulk-confirm states in
 * small accessors, and gives the composables for a bulk-approval prompt. The caller owns the
 * shared state: the selected report ids in `picked` and the `confirmBulk` flag. Switching tabs
 * also empties `picked`. Approve closes the prompt, then sends the picked ids to `bulkApprove`
 * inside `scope.act`, and only after that clears the selection and calls `onApproved` on both load
 * states. Cancel only closes the prompt.
 */
package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norvorix.core.ui.common.LoadState
import com.norvorix.core.ui.common.act
import com.norvorix.core.ui.common.AppCard
import com.norvorix.feature.expenses.ExpenseModule
import com.norvorix.feature.expenses.data.ExpenseAccess
import com.norvorix.feature.expenses.data.ExpenseReportDto
import com.norvorix.feature.expenses.data.FinanceQueueCounts
import com.norvorix.feature.expenses.data.TravelInboxRow
import kotlinx.coroutines.CoroutineScope

// Finance screen helpers: state accessors, the bulk-approval controls
// and the travel inbox row with its decision dialog.
private fun financeScreenAccess(access: State<ExpenseAccess>): ExpenseAccess {
    return access.value
}

private fun financeScreenTab(tab: MutableState<String>): String {
    return tab.value
}

private fun setFinanceScreenTab(tab: MutableState<String>, value: String) {
    tab.value = value
}

private fun financeScreenQuery(q: MutableState<String>): String {
    return q.value
}

private fun setFinanceScreenQuery(q: MutableState<String>, value: String) {
    q.value = value
}

private fun financeScreenSearch(search: MutableState<String>): String {
    return search.value
}

private fun setFinanceScreenSearch(search: MutableState<String>, value: String) {
    search.value = value
}

private fun financeScreenConfirmBulk(confirmBulk: MutableState<Boolean>): Boolean {
    return confirmBulk.value
}

private fun setFinanceScreenConfirmBulk(confirmBulk: MutableState<Boolean>, value: Boolean) {
    confirmBulk.value = value
}

/**
 * Setting the tab first and then clearing `picked` means no ids chosen under the old tab remain
 * selected under the new one.
 */
private fun financeScreenTabClear(k: String, picked: SnapshotStateList<String>, tab: MutableState<String>) {
    setFinanceScreenTab(tab, k)
    picked.clear()
}

@Composable
private fun financeScreenApproveText(picked: SnapshotStateList<String>) {
    // Pluralises on the current count: 1 gives "Approve 1 report for payment?" and 3 gives
    // "Approve 3 reports for payment?".
    Text("Approve ${picked.size} report${if (picked.size == 1) "" else "s"} for payment?")
}

@Composable
private fun financeScreenBulkButton(
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    x: ExpenseModule,
    list: LoadState<List<ExpenseReportDto>>,
    counts: LoadState<FinanceQueueCounts>,
    confirmBulk: MutableState<Boolean>,
    picked: SnapshotStateList<String>,
) {
    // The delegate writes straight into the caller's MutableState, so setting it false closes the
    // prompt wherever that state is read.
    var confirmBulk by confirmBulk
    val bulkApprove = remember(scope, snackbar, x, list, counts) {
        {
            confirmBulk = false
            scope.act(snackbar) {
                // `toList()` passes a copy of the ids, so the `clear()` on the next line cannot
                // empty the list handed to `bulkApprove`. If `bulkApprove` throws, the lines after
                // it in this block do not run, and the selection is kept.
                x.repo.bulkApprove(picked.toList())
                picked.clear()
                list.onApproved()
                counts.onApproved()
            }
        }
    }
    TextButton(onClick = bulkApprove) { Text("Approve") }
}

@Composable
private fun financeScreenCancelButton(confirmBulk: MutableState<Boolean>) {
    var confirmBulk by confirmBulk
    // With no keys, this lambda is built once and keeps writing to the state captured on first
    // composition.
    val cancelClick = remember { {
        confirmBulk = false
    } }
    TextButton(
        onClick = cancelClick
    ) {
        Text("Cancel")
    }
}


/*
 * Submits a report verdict, leaves the screen and shows the outcome in a snackbar while busy stays
 * true. Any throwable becomes an expense error snackbar and is not rethrown.
 */
package com.norvorix.feature.expenses.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.norvorix.core.ui.common.LoadState
import com.norvorix.feature.expenses.ExpenseModule
import com.norvorix.feature.expenses.data.ReportDetail
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun submitApprovalReport(module: ExpenseModule, id: String, verdict: String, comment: String?, data: LoadState<ReportDetail>, nav: NavHostController, snackbar: SnackbarHostState, busy: MutableState<Boolean>) {
    // Set first; the finally clears it on success and on failure alike.
    busy.value = true
    try {
        // A null data or report renders as "null" in the title; dashes in verdict become spaces, so
        // "a-b" reads "a b".
        val title = "${data.data?.report?.number}: ${verdict.replace('-', ' ')}"
        val online = decideOrQueue(module, "report", id, verdict, comment, title)
        // Only reached after decideOrQueue returns, so a failure keeps the user on this screen.
        nav.popBackStack()
        // NonCancellable lets the snackbar finish even if leaving the screen cancels the calling
        // scope.
        withContext(NonCancellable) { snackbar.showSnackbar(verdictDone(verdict, online)) }
    } catch (t: Throwable) {
        snackbar.showSnackbar(expenseMessage(t))
    } finally {
        busy.value = false
    }
}

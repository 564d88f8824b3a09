package com.norvorix.feature.expenses.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.norvorix.core.ui.common.LoadState
import com.norvorix.feature.expenses.ExpenseModule
import com.norvorix.feature.expenses.data.PostingView
import com.norvorix.feature.expenses.data.ReportDetail

/**
 * Finance-team submit action. verdict=="approve" approves, any other verdict goes through the
 * finance decline. On success the outcome is shown and the report data is reloaded; any
 * failure is shown in the snackbar. [busy] is set for the duration of the call.
 */
internal suspend fun financeVerdictAction(
    verdict: String,
    x: ExpenseModule,
    snackbar: SnackbarHostState,
    data: LoadState<Pair<ReportDetail, List<PostingView>>>,
    busy: MutableState<Boolean>,
    id: String,
    comment: String?,
) {
    busy.value = true
    try {
        // The verdict must equal "approve" exactly; any other string, including another case,
        // takes the decline path.
        when {
            verdict == "approve" -> x.repo.call { approvePayment(id, comment) }
            else -> x.repo.call { financeVerdictCall(id, verdict, comment) }
        }
        snackbar.showSnackbar(if (verdict == "approve") "Approved for payment" else verdictDone(verdict, true))
        // showSnackbar suspends until the snackbar is dismissed, so the reload starts only after
        // that.
        data.reload()
    } catch (t: Throwable) {
        snackbar.showSnackbar(expenseMessage(t))
    } finally {
        // Runs after success, failure or cancellation, so busy never stays set.
        busy.value = false
    }
}

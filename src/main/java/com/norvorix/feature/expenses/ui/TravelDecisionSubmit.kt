/*
 * Starts a travel decision from non-suspending UI code by handing it to the scope's act helper
 * with the snackbar and a verdict-based success message.
 */
package com.norvorix.feature.expenses.ui

import androidx.compose.material3.SnackbarHostState

import com.norvorix.core.ui.common.LoadState
import com.norvorix.core.ui.common.act
import com.norvorix.feature.expenses.ExpenseModule
import com.norvorix.feature.expenses.data.TravelInboxRow

import kotlinx.coroutines.CoroutineScope

/** Runs the travel decision through [act] with the verdict's success message. */
internal fun travelDecisionSubmit(
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    x: ExpenseModule,
    travel: LoadState<List<TravelInboxRow>>,
    row: TravelInboxRow,
    verdict: String,
    comment: String?,
) = scope.act(snackbar, verdictDone(verdict, true)) {
    // The success text was computed from the verdict before this block runs, so it does not depend
    // on the call's result.
    travelDecisionAction(x, travel, row, verdict, comment)
}

/*
 * Performs a finance travel decision through the module's repository and then refreshes the travel
 * list state.
 */
package com.norvorix.feature.expenses.ui

import com.norvorix.core.ui.common.LoadState
import com.norvorix.feature.expenses.ExpenseModule
import com.norvorix.feature.expenses.data.TravelInboxRow

/** Sends the travel decision, then reloads the travel rail. */
internal suspend fun travelDecisionAction(
    x: ExpenseModule,
    travel: LoadState<List<TravelInboxRow>>,
    row: TravelInboxRow,
    verdict: String,
    comment: String?,
) {
    x.repo.call { travelDecisionCall(row, verdict, comment) }
    // If the call throws, the exception propagates to the caller and this reload is skipped.
    travel.reload()
}

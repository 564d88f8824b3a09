/*
 * Recall and reload run in sequence, so the detail state is refreshed only after the recall call
 * has returned.
 */
package com.norvorix.feature.expenses.ui

import com.norvorix.core.ui.common.LoadState
import com.norvorix.feature.expenses.ExpenseModule
import com.norvorix.feature.expenses.data.ReportDetail

/** Recalls a report, then re-fetches its detail. */
internal suspend fun reloadReport(x: ExpenseModule, data: LoadState<ReportDetail>, id: String) {
    x.repo.call { recallReport(id) }
    // The updated row from the recall is discarded; the screen's data comes from this reload.
    data.reload()
}

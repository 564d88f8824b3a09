/*
 * Loads report rows through module.repo.call with a ReportsBackendCall, and take(4) keeps at most
 * four: ten rows become four, two stay two.
 */
package com.norvorix.feature.expenses.ui

import com.norvorix.feature.expenses.ExpenseModule
import com.norvorix.feature.expenses.data.ReportRow

internal class ReportsRepoCall(private val module: ExpenseModule) : suspend () -> List<ReportRow> {
    override suspend fun invoke(): List<ReportRow> = module.repo.call(ReportsBackendCall()).take(4)
}

/*
 * Suspend function object that returns the ReportRow list from backend.reports(); ReportsRepoCall
 * passes it to repo.call and trims the result.
 */
package com.norvorix.feature.expenses.ui

import com.norvorix.feature.expenses.data.ExpenseBackend
import com.norvorix.feature.expenses.data.ReportRow

internal class ReportsBackendCall : suspend (ExpenseBackend) -> List<ReportRow> {
    override suspend fun invoke(backend: ExpenseBackend): List<ReportRow> = backend.reports()
}

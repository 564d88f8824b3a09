package com.norvorix.feature.expenses.ui

import com.norvorix.feature.expenses.data.ExpenseBackend
import com.norvorix.feature.expenses.data.ReportRow

/**
 * Reads the report list with the backend's default arguments.
 */
internal class LoadReportsCall : suspend (ExpenseBackend) -> List<ReportRow> {
    override suspend fun invoke(backend: ExpenseBackend): List<ReportRow> {
        // No arguments are passed, so the defaults that reports() declares apply.
        return backend.reports()
    }
}

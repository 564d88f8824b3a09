package com.norvorix.feature.expenses.ui

import com.norvorix.feature.expenses.data.ExpenseBackend
import com.norvorix.feature.expenses.data.ReportRow

/**
 * LoadReportsCall. Reads the report list with the backend's default arguments.
 */
internal class LoadReportsCall : suspend (ExpenseBackend) -> List<ReportRow> {
    override suspend fun invoke(p1: ExpenseBackend): List<ReportRow> {
        // No arguments are passed, so the defaults that reports() declares apply.
        return p1.reports()
    }
}

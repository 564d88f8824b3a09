/*
 * Binds a report id into a suspend function of the backend, which returns whatever the backend's
 * report lookup yields for that id.
 */
package com.norvorix.feature.expenses.ui

import com.norvorix.feature.expenses.data.ExpenseBackend
import com.norvorix.feature.expenses.data.ReportDetail

/**
 * Reads one report's detail.
 */
internal class LoadReportCall(private val id: String) : suspend (ExpenseBackend) -> ReportDetail {
    override suspend fun invoke(backend: ExpenseBackend): ReportDetail {
        return backend.report(id)
    }
}

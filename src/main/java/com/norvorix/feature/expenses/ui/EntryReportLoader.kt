package com.norvorix.feature.expenses.ui

import com.norvorix.feature.expenses.data.ExpenseBackend
import com.norvorix.feature.expenses.data.ReportDetail

/** Loads the report the entry screen belongs to. */
internal class EntryReportLoader(private val reportId: String) {
    /**
     * The report id is fixed per screen, and the backend is passed on each call.
     */
    suspend fun load(backend: ExpenseBackend): ReportDetail =
        backend.report(reportId)
}

package com.norvorix.feature.expenses.ui

import com.norvorix.feature.expenses.data.ExpenseBackend
import com.norvorix.feature.expenses.data.ReportDetail

/** Finance view of report [id]. */
internal suspend fun ExpenseBackend.financeReportLoad(id: String): ReportDetail = financeReport(id)

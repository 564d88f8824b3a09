package com.norvorix.feature.expenses.ui

import com.norvorix.feature.expenses.data.ExpenseBackend
import com.norvorix.feature.expenses.data.ReportDetail

/** Loads a full report. */
internal suspend fun ExpenseBackend.loadReportDetail(id: String): ReportDetail = report(id)

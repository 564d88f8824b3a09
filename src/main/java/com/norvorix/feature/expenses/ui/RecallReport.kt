package com.norvorix.feature.expenses.ui

import com.norvorix.feature.expenses.data.ExpenseBackend
import com.norvorix.feature.expenses.data.ReportRow

/** Recalls a report, returning its updated row. */
internal suspend fun ExpenseBackend.recallReport(id: String): ReportRow = recall(id)

package com.norvorix.feature.expenses.ui

import com.norvorix.feature.expenses.data.ExpenseBackend
import com.norvorix.feature.expenses.data.ReportRow

/** Submits a report with a comment, returning the updated row. */
internal suspend fun ExpenseBackend.submitComment(id: String, comment: String): ReportRow = submit(id, comment)

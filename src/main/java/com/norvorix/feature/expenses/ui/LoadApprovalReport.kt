/*
 * Fetches one report's approval detail by id and returns the backend's result or exception as is.
 */
package com.norvorix.feature.expenses.ui

import com.norvorix.feature.expenses.data.ExpenseBackend
import com.norvorix.feature.expenses.data.ReportDetail

internal suspend fun loadApprovalReport(backend: ExpenseBackend, id: String): ReportDetail = backend.approval(id)

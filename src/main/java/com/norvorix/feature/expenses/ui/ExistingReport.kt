/*
 * Suspends to fetch a single expense report from the backend by its id.
 */
package com.norvorix.feature.expenses.ui

import com.norvorix.feature.expenses.data.ExpenseBackend

internal suspend fun existingReport(backend: ExpenseBackend, reportId: String) =
    backend.report(reportId)

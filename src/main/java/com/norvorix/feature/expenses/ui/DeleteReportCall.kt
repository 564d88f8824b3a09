package com.norvorix.feature.expenses.ui

import com.norvorix.feature.expenses.data.ExpenseBackend

/**
 * Deletes the report with the given id.
 */
internal class DeleteReportCall(private val id: String) :
    suspend (ExpenseBackend) -> Unit {
    override suspend fun invoke(backend: ExpenseBackend) {
        // The id is fixed at construction; the backend arrives as the argument.
        backend.deleteReport(id)
    }
}

package com.norvorix.feature.expenses.ui

import com.norvorix.feature.expenses.data.ExpenseBackend

/**
 * DeleteReportCall. Deletes the report with the given id.
 */
internal class DeleteReportCall(private val id: String) :
    suspend (ExpenseBackend) -> Unit {
    override suspend fun invoke(p1: ExpenseBackend) {
        // The id is fixed at construction; the backend arrives as the receiver.
        p1.deleteReport(id)
    }
}

/*
 * Suspend function object that returns backend.travelApprovals() rows; TravelInboxCount runs it
 * through repo.call and counts the list.
 */
package com.norvorix.feature.expenses.ui

import com.norvorix.feature.expenses.data.ExpenseBackend
import com.norvorix.feature.expenses.data.TravelInboxRow

internal class TravelInboxBackendCall : suspend (ExpenseBackend) -> List<TravelInboxRow> {
    override suspend fun invoke(backend: ExpenseBackend): List<TravelInboxRow> = backend.travelApprovals()
}

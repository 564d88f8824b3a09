/*
 * Suspend function object that returns backend.approvals() rows; InboxTotalCount passes it to
 * repo.call and uses the list size.
 */
package com.norvorix.feature.expenses.ui

import com.norvorix.feature.expenses.data.ExpenseBackend
import com.norvorix.feature.expenses.data.InboxRow

internal class InboxBackendCall : suspend (ExpenseBackend) -> List<InboxRow> {
    override suspend fun invoke(backend: ExpenseBackend): List<InboxRow> = backend.approvals()
}

package com.norvorix.feature.expenses.ui

import com.norvorix.feature.expenses.ExpenseModule

/**
 * For example, 3 pending plus 2 travel gives 5; with no travel count, 3.
 */
internal class InboxTotalCount(private val module: ExpenseModule) : suspend () -> Int {
    // Pending approvals plus travel approvals; a missing travel count counts as zero.
    override suspend fun invoke(): Int = module.repo.call(InboxBackendCall()).size +
        (runCatching { TravelInboxCount(module)() }.getOrNull() ?: 0)
}

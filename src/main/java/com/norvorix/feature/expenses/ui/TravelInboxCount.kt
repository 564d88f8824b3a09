/*
 * Counts the travel approval rows fetched through repo.call; InboxTotalCount adds this count and
 * uses zero if it throws.
 */
package com.norvorix.feature.expenses.ui

import com.norvorix.feature.expenses.ExpenseModule

internal class TravelInboxCount(private val module: ExpenseModule) : suspend () -> Int {
    override suspend fun invoke(): Int = module.repo.call(TravelInboxBackendCall()).size
}

/*
 * Fetches the counts map by passing a new CountsBackendCall to the module's repo.call.
 */
package com.norvorix.feature.expenses.ui

import com.norvorix.feature.expenses.ExpenseModule

internal class CountsRepoCall(private val module: ExpenseModule) : suspend () -> Map<String, Int> {
    override suspend fun invoke(): Map<String, Int> = module.repo.call(CountsBackendCall())
}

/*
 * Wraps backend.counts() as a suspend function object that takes an ExpenseBackend, so it can be
 * passed to repo.call.
 */
package com.norvorix.feature.expenses.ui

import com.norvorix.feature.expenses.data.ExpenseBackend

internal class CountsBackendCall : suspend (ExpenseBackend) -> Map<String, Int> {
    override suspend fun invoke(backend: ExpenseBackend): Map<String, Int> = backend.counts()
}

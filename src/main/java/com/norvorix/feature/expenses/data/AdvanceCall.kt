/*
 * Wraps advance(id) as a suspending lambda that runs later against a supplied ExpenseApi.
 */
package com.norvorix.feature.expenses.data

private fun advanceCall(id: String): suspend (ExpenseApi) -> AdvanceDetail = { it.advance(id) }

/*
 * Wraps the argument-free advances() lookup as a suspending lambda run against a supplied
 * ExpenseApi.
 */
package com.norvorix.feature.expenses.data

private fun advancesCall(): suspend (ExpenseApi) -> List<AdvanceRow> = { it.advances() }

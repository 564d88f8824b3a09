/*
 * Wraps allowanceOptions() as a suspending lambda, invoked later with an ExpenseApi.
 */
package com.norvorix.feature.expenses.data

private fun allowanceOptionsCall(): suspend (ExpenseApi) -> AllowanceOptions = { it.allowanceOptions() }

/*
 * Wraps approvals() as a suspending lambda; nothing runs until an ExpenseApi is given.
 */
package com.norvorix.feature.expenses.data

private fun approvalsCall(): suspend (ExpenseApi) -> List<InboxRow> = { it.approvals() }

/*
 * Captures reportId so approval can be fetched once an ExpenseApi is passed in.
 */
package com.norvorix.feature.expenses.data

private fun approvalCall(reportId: String): suspend (ExpenseApi) -> ReportDetail = { it.approval(reportId) }

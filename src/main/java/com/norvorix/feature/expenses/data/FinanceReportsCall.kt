/*
 * Forwards status and query to financeReports, turning null or blank values into null.
 */
package com.norvorix.feature.expenses.data

internal suspend fun ExpenseApi.financeReportsCall(status: String?, q: String?): List<ReportRow> =
    financeReports(status?.takeIf { it.isNotBlank() }, q?.takeIf { it.isNotBlank() })

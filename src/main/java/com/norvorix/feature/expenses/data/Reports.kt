/*
 * Lists ReportRow entries for a status string by forwarding it to reports.
 */
package com.norvorix.feature.expenses.data

internal suspend fun ExpenseApi.reports(status: String): List<ReportRow> = reports(status)

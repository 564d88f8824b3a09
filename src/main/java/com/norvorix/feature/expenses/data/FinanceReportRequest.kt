/*
 * Fetches a report's detail as ReportDetail through ExpenseApi's finance endpoint.
 */
package com.norvorix.feature.expenses.data

internal suspend fun ExpenseApi.financeReportRequest(
    id: String
): ReportDetail = financeReport(id)

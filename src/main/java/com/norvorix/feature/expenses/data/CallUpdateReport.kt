/*
 * Updates a report by id with a ReportInput and returns the resulting ReportRow.
 */
package com.norvorix.feature.expenses.data

internal suspend fun callUpdateReport(api: ExpenseApi, id: String, body: ReportInput): ReportRow =
    api.updateReport(id, body)

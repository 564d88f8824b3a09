/*
 * Passes the report input to createReport and returns the resulting report row.
 */
package com.norvorix.feature.expenses.data

suspend fun ExpenseApi.callCreateReport(body: ReportInput): ReportRow =
    createReport(body)

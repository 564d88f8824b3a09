/*
 * Fetches one report's ReportDetail by id through report on the same ExpenseApi.
 */
package com.norvorix.feature.expenses.data

internal suspend fun ExpenseApi.report(id: String): ReportDetail = report(id)

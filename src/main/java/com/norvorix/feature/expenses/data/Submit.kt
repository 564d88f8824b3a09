/*
 * Submits a report, wrapping the plain comment text in CommentInput before the call.
 */
package com.norvorix.feature.expenses.data

internal suspend fun ExpenseApi.submit(
    reportId: String,
    comment: String,
): ReportRow = submit(reportId, CommentInput(comment))

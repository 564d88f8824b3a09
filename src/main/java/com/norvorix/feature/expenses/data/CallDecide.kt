/*
 * Routes a verdict string to the matching decision call on a report.
 */
package com.norvorix.feature.expenses.data

import okhttp3.ResponseBody
import retrofit2.Response

/**
 * Any verdict other than exactly "approve" or "send-back" falls through to reject.
 */
suspend fun ExpenseApi.callDecide(
    verdict: String,
    reportId: String,
    comment: String?,
): Response<ResponseBody> = when (verdict) {
    "approve" -> approve(reportId, CommentInput(comment))
    "send-back" -> sendBack(reportId, CommentInput(comment))
    else -> reject(reportId, CommentInput(comment))
}

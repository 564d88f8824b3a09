/*
 * Declines a finance item by rejecting it or sending it back, depending on the verdict.
 */
package com.norvorix.feature.expenses.data

import okhttp3.ResponseBody
import retrofit2.Response

/**
 * Only the exact verdict "reject" rejects; any other string, such as "Reject", sends the item
 * back.
 */
internal suspend fun ExpenseApi.financeDeclineRequest(
    verdict: String,
    id: String,
    comment: String
): Response<ResponseBody> = when (verdict) {
    "reject" -> financeReject(id, CommentInput(comment))
    else -> financeSendBack(id, CommentInput(comment))
}

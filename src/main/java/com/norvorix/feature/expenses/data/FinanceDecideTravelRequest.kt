/*
 * Sends a finance verdict to either the advance endpoint or the travel endpoint, chosen by type.
 */
package com.norvorix.feature.expenses.data

/**
 * Only the exact type "advance" goes to financeDecideAdvance; any other value, including an
 * unknown one, goes to financeDecideTravel.
 */
internal suspend fun ExpenseApi.financeDecideTravelRequest(
    type: String,
    id: String,
    verdict: String,
    comment: String
): StatusOnly = when (type) {
    "advance" -> financeDecideAdvance(id, verdict, CommentInput(comment))
    else -> financeDecideTravel(id, verdict, CommentInput(comment))
}

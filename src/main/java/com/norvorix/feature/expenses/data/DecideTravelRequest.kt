/*
 * Sends a travel decision to ExpenseApi, wrapping the comment, which may be null, in CommentInput.
 */
package com.norvorix.feature.expenses.data

internal suspend fun ExpenseApi.decideTravelRequest(
    type: String,
    id: String,
    verdict: String,
    comment: String?
): StatusOnly = decideTravel(type, id, verdict, CommentInput(comment))

/*
 * Fetches one travel approval's detail from ExpenseApi, keyed by both type and id.
 */
package com.norvorix.feature.expenses.data

internal suspend fun callTravelApproval(api: ExpenseApi, type: String, id: String): TravelApprovalDetail =
    api.travelApproval(type, id)

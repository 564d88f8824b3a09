/*
 * Fetches the travel approvals inbox from ExpenseApi as a list of TravelInboxRow.
 */
package com.norvorix.feature.expenses.data

internal suspend fun callTravelApprovals(api: ExpenseApi): List<TravelInboxRow> =
    api.travelApprovals()

/*
 * Fetches all travel requests as TripRow summaries, delegating directly to ExpenseApi.
 */
package com.norvorix.feature.expenses.data

internal suspend fun callTravelRequests(api: ExpenseApi): List<TripRow> =
    api.travelRequests()

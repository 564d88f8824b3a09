/*
 * Fetches one trip's full detail by id, delegating straight to ExpenseApi.travelRequest.
 */
package com.norvorix.feature.expenses.data

internal suspend fun callTravelRequest(api: ExpenseApi, id: String): TripDetail =
    api.travelRequest(id)

/*
 * Loads the travel configuration from ExpenseApi, passing the call straight through unchanged.
 */
package com.norvorix.feature.expenses.data

internal suspend fun callTravelConfig(api: ExpenseApi): TravelConfig =
    api.travelConfig()

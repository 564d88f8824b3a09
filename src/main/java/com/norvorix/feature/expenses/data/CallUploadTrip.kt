/*
 * Uploads a GpsTripInput trip body and returns the TripOption that ExpenseApi responds with.
 */
package com.norvorix.feature.expenses.data

internal suspend fun callUploadTrip(api: ExpenseApi, body: GpsTripInput): TripOption =
    api.uploadTrip(body)

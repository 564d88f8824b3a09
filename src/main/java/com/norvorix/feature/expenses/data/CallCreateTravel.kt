/*
 * Passes the travel request input to createTravel and returns its raw JSON object.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.json.JsonObject

suspend fun ExpenseApi.callCreateTravel(body: TravelRequestInput): JsonObject =
    createTravel(body)

/*
 * Passes a travel id to reportFromTravel, returning the untyped JsonObject result unchanged.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.json.JsonObject

internal suspend fun ExpenseApi.reportFromTravel(
    id: String,
): JsonObject = reportFromTravel(id)

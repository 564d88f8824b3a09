/*
 * Forwards an id to startProcessing, returning the raw response for the caller to check.
 */
package com.norvorix.feature.expenses.data

import okhttp3.ResponseBody
import retrofit2.Response

internal suspend fun ExpenseApi.startProcessing(
    id: String,
): Response<ResponseBody> = startProcessing(id)

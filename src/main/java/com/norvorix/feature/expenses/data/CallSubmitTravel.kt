/*
 * Submits a travel item by id with a default CommentInput and returns the raw, unparsed Retrofit
 * response.
 */
package com.norvorix.feature.expenses.data

import okhttp3.ResponseBody
import retrofit2.Response

internal suspend fun callSubmitTravel(api: ExpenseApi, id: String): Response<ResponseBody> =
    api.submitTravel(id, CommentInput())

/*
 * Submits an advance by id, always sending a CommentInput built with no arguments.
 */
package com.norvorix.feature.expenses.data

import okhttp3.ResponseBody
import retrofit2.Response

internal suspend fun ExpenseApi.submitAdvance(
    id: String,
): Response<ResponseBody> = submitAdvance(id, CommentInput())

/*
 * Defers adjust for id with body until given an ExpenseApi; the caller gets the unparsed Response
 * and must check it.
 */
package com.norvorix.feature.expenses.data

import okhttp3.ResponseBody
import retrofit2.Response

private fun adjustCall(
    id: String,
    body: AdjustInput,
): suspend (ExpenseApi) -> Response<ResponseBody> =
    { it.adjust(id, body) }

package com.norvorix.feature.expenses.data

/**
 * Returns the raw response, so the caller must check its status.
 */
private fun adjustCall(
    id: String,
    body: AdjustInput,
): suspend (ExpenseApi) -> retrofit2.Response<okhttp3.ResponseBody> =
    { it.adjust(id, body) }

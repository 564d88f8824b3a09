package com.norvorix.feature.expenses.data

/**
 * A null comment goes into the body as is; the caller must check the raw response status.
 */
internal fun approvePaymentCall(
    id: String,
    comment: String?,
): suspend (ExpenseApi) -> retrofit2.Response<okhttp3.ResponseBody> =
    { it.approvePayment(id, ApprovePaymentInput(comment = comment)) }

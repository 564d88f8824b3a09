/*
 * Wraps the nullable comment in ApprovePaymentInput and defers approvePayment for id, so callers
 * receive the raw Response.
 */
package com.norvorix.feature.expenses.data

import okhttp3.ResponseBody
import retrofit2.Response

internal fun approvePaymentCall(
    id: String,
    comment: String?,
): suspend (ExpenseApi) -> Response<ResponseBody> =
    { it.approvePayment(id, ApprovePaymentInput(comment = comment)) }

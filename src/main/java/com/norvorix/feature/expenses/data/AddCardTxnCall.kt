/*
 * Captures txnId and body, deferring addCardTxn until an ExpenseApi is supplied, and yields the
 * raw Response for the caller to inspect.
 */
package com.norvorix.feature.expenses.data

import okhttp3.ResponseBody
import retrofit2.Response

private fun addCardTxnCall(
    txnId: String,
    body: AddCardTxnInput,
): suspend (ExpenseApi) -> Response<ResponseBody> =
    { it.addCardTxn(txnId, body) }

package com.norvorix.feature.expenses.data

/**
 * Nothing is sent until the lambda runs; the caller must check the raw response status.
 */
private fun addCardTxnCall(
    txnId: String,
    body: AddCardTxnInput,
): suspend (ExpenseApi) -> retrofit2.Response<okhttp3.ResponseBody> =
    { it.addCardTxn(txnId, body) }

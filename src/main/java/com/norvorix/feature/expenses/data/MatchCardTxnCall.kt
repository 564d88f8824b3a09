/*
 * Passes the transaction id and the prepared MatchCardTxnInput unchanged to matchCardTxn.
 */
package com.norvorix.feature.expenses.data

internal suspend fun ExpenseApi.matchCardTxnCall(txnId: String, body: MatchCardTxnInput) =
    matchCardTxn(txnId, body)

/*
 * Calls linkReceipt for the receipt, wrapping the entry id, which may be null, in a ReceiptLink.
 */
package com.norvorix.feature.expenses.data

internal suspend fun ExpenseApi.linkReceiptCall(receiptId: String, entryId: String?) =
    linkReceipt(receiptId, ReceiptLink(entryId))

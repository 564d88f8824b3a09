/*
 * Picks the receipt call by flag: finance true uses financeReceipt(receiptId), false uses
 * receipt(receiptId).
 */
package com.norvorix.feature.expenses.data

import okhttp3.ResponseBody
import retrofit2.Response

internal suspend fun ExpenseApi.receipt(
    finance: Boolean,
    receiptId: String,
): Response<ResponseBody> = if (finance) financeReceipt(receiptId) else receipt(receiptId)

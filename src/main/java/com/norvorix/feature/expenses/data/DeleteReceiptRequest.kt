/*
 * Deletes a receipt by id and returns the raw Response without checking it.
 */
package com.norvorix.feature.expenses.data

import okhttp3.ResponseBody
import retrofit2.Response

internal suspend fun ExpenseApi.deleteReceiptRequest(
    receiptId: String
): Response<ResponseBody> = deleteReceipt(receiptId)

/*
 * Deletes one entry from a report and returns the raw Response for callers to check.
 */
package com.norvorix.feature.expenses.data

import okhttp3.ResponseBody
import retrofit2.Response

internal suspend fun ExpenseApi.deleteEntryRequest(
    reportId: String,
    entryId: String
): Response<ResponseBody> = deleteEntry(reportId, entryId)

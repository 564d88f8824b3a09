/*
 * Deletes a report by id; callers must check the returned Response themselves.
 */
package com.norvorix.feature.expenses.data

import okhttp3.ResponseBody
import retrofit2.Response

internal suspend fun ExpenseApi.deleteReportRequest(
    id: String
): Response<ResponseBody> = deleteReport(id)

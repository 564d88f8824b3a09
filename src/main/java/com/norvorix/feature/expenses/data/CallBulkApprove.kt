/*
 * Wraps the ids and an optional comment into one bulk-approve request.
 */
package com.norvorix.feature.expenses.data

suspend fun ExpenseApi.callBulkApprove(ids: List<String>, comment: String?): BulkResult =
    bulkApprove(BulkInput(ids = ids, comment = comment))

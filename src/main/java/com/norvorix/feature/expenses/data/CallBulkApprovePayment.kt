/*
 * Wraps the ids alone in a bulk request for payment approval.
 */
package com.norvorix.feature.expenses.data

suspend fun ExpenseApi.callBulkApprovePayment(ids: List<String>): BulkResult =
    bulkApprovePayment(BulkInput(ids = ids))

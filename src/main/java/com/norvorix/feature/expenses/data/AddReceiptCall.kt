/*
 * Captures reportId and the upload, deferring addReceipt until the lambda is invoked with an
 * ExpenseApi.
 */
package com.norvorix.feature.expenses.data

private fun addReceiptCall(reportId: String, upload: ReceiptUpload): suspend (ExpenseApi) -> UploadedReceipt =
    { it.addReceipt(reportId, upload) }

/*
 * Uploads a local receipt for a report, tied to an entry that must already be saved so its id
 * exists.
 */
package com.norvorix.feature.expenses.ui

import com.norvorix.feature.expenses.data.ExpenseBackend
import com.norvorix.feature.expenses.data.ReceiptUpload
import com.norvorix.feature.expenses.data.SavedEntry
import com.norvorix.feature.expenses.data.UploadedReceipt
import com.norvorix.feature.expenses.local.LocalReceipt
import com.norvorix.feature.expenses.receipts.ReceiptCompressor

internal suspend fun ExpenseBackend.uploadReceipt(reportId: String, receipt: LocalReceipt, saved: SavedEntry): UploadedReceipt {
    // Reads the whole file into memory and sends what ReceiptCompressor.toDataUrl builds from
    // those bytes and the mime type as the upload data.
    return addReceipt(
        reportId,
        ReceiptUpload(
            fileName = receipt.fileName,
            data = ReceiptCompressor.toDataUrl(receipt.file.readBytes(), receipt.mime),
            entryId = saved.id,
        ),
    )
}

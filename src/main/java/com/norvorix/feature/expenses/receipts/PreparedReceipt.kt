package com.norvorix.feature.expenses.receipts

import android.graphics.Bitmap

/** A captured or picked receipt file, with the bitmap OCR reads (null for a PDF). */
class PreparedReceipt(
    val bytes: ByteArray,
    val mime: String,
    val fileName: String,
    val forOcr: Bitmap?,
)

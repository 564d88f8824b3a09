package com.norvorix.feature.expenses.receipts

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.util.Base64

/**
 * Turns a receipt file into the data URL the server takes. Images are re-encoded as JPEG,
 * lowering quality first and then the size until they fit [TARGET_BYTES]; PDFs and anything
 * that can't be decoded pass through unchanged.
 */
object ReceiptCompressor {
    const val TARGET_BYTES = 800 * 1024
    private val QUALITIES = intArrayOf(85, 70, 55)

    fun toDataUrl(bytes: ByteArray, mime: String): String {
        val shrunk = if (mime.startsWith("image/")) shrink(bytes) else null
        val type = if (shrunk != null) "image/jpeg" else mime
        return "data:$type;base64," + Base64.getEncoder().encodeToString(shrunk ?: bytes)
    }

    /** A JPEG of at most [TARGET_BYTES], or null when the bytes aren't a readable image. */
    private fun shrink(bytes: ByteArray): ByteArray? {
        val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        var side = minOf(2000, maxOf(image.width, image.height))
        var last = bytes
        repeat(6) {
            val scale = side / maxOf(image.width, image.height).toFloat()
            val bitmap = if (scale < 1f) Bitmap.createScaledBitmap(
                image, maxOf(1, (image.width * scale).toInt()), maxOf(1, (image.height * scale).toInt()), true,
            ) else image
            for (q in QUALITIES) {
                last = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, q, it) }.toByteArray()
                if (last.size <= TARGET_BYTES) return last
            }
            side = (side * 0.75).toInt().coerceAtLeast(1)
        }
        return last
    }
}

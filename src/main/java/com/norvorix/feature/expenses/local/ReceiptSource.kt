package com.norvorix.feature.expenses.local

import com.norvorix.feature.expenses.data.ReceiptUpload
import java.security.NoSuchAlgorithmException

/**
 * Moves receipt blobs: hash them, upload them (tagged to the entry that will
 * reference them), and mark them uploaded.
 */
interface ReceiptSource {
    /** @throws NoSuchAlgorithmException when SHA-256 is unavailable. */
    @Throws(NoSuchAlgorithmException::class)
    fun sha256(localId: String): String?

    /**
     * entryId tags the upload to the entry that will reference the blob.
     */
    fun upload(localId: String, entryId: String?): ReceiptUpload?

    /**
     * Marks localId uploaded; it suspends, so call it from a coroutine.
     */
    suspend fun uploaded(localId: String)
}

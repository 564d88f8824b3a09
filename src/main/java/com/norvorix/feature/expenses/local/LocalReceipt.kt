package com.norvorix.feature.expenses.local

import com.norvorix.feature.expenses.receipts.ParsedReceipt
import java.io.File
import kotlinx.serialization.Serializable

/**
 * A receipt the app holds locally, in either the [INBOX] or the [QUEUED] state.
 * The receipt file itself is referenced by [path].
 */
@Serializable
data class LocalReceipt(
    val id: String,
    val fileName: String,
    val mime: String,
    /** Path of the receipt file on disk. */
    val path: String,
    val bytes: Long,
    val capturedAt: String,
    /** Company this receipt belongs to, or null if none. */
    val companyId: String? = null,
    /** Parsed receipt fields. */
    val parsed: ParsedReceipt = ParsedReceipt(),
    /** Recognized text lines. */
    val text: List<String> = emptyList(),
    /** Receipt state, [INBOX] or [QUEUED]. */
    val state: String = INBOX,
    val note: String? = null,
) {
    /**
     * Getter with no backing field, so kotlinx.serialization leaves it out; only path is encoded,
     * and each read builds a new File.
     */
    val file: File get() = File(path)

    companion object {
        // These strings are the encoded value of state, so changing them changes serialized
        // receipts.
        const val INBOX = "inbox"
        const val QUEUED = "queued"
    }
}

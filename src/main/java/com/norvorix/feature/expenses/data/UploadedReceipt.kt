package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/**
 * One uploaded receipt file. [bytes] is the file size and [sha256] its digest.
 * [entryId] is the entry the file belongs to, or null while it isn't linked to one.
 */
@Serializable
data class UploadedReceipt(
    val id: String,
    val fileName: String = "",
    val mime: String = "",
    val bytes: Long = 0L,
    val sha256: String = "",
    val entryId: String? = null,
)

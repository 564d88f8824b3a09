/*
 * Serializable receipt payload holding a file name and string data, with an optional entryId that
 * defaults to null.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
data class ReceiptUpload(
    val fileName: String,
    val data: String,
    val entryId: String? = null,
)

/*
 * Serializable metadata for one receipt file, optionally tied to an entry through entryId.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/**
 * Every field except id has a default, so decoding accepts input without those keys.
 */
@Serializable
data class Receipt(
    val id: String,
    val entryId: String? = null,
    val fileName: String = "",
    val mime: String = "",
    val bytes: Long = 0,
    val sha256: String = "",
    val createdAt: String? = null,
)

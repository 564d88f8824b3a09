/*
 * Serializable outcome row for one id.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/**
 * When ok is missing from decoded input it defaults to false, so the row reads as not succeeded.
 */
@Serializable
data class BulkResultRow(
    val id: String,
    val ok: Boolean = false,
    val error: String? = null,
)

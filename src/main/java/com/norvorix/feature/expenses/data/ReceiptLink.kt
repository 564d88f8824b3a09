/*
 * Serializable payload carrying only an entry id, which may be null.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
data class ReceiptLink(
    val entryId: String?,
)

/*
 * Serializable payload carrying a report id and an entry id together.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
data class MatchCardTxnInput(
    val reportId: String,
    val entryId: String,
)

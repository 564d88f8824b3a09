/*
 * Serializable payload carrying an entry id and its justification text.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
data class JustificationInput(
    val entryId: String,
    val justification: String,
)

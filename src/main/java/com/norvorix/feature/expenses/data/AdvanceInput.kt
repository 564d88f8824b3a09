/*
 * Holds the fields for an advance as serializable input, and neededBy decodes as null when it is
 * missing.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
public data class AdvanceInput(
    val purpose: String,
    val amount: Long,
    val neededBy: String? = null,
)

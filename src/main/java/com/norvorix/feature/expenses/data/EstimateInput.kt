/*
 * Serializable estimate entry requiring category and a Long amount; quantity, note and
 * justification default to null.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
data class EstimateInput(
    val category: String,
    val amount: Long,
    val quantity: Int? = null,
    val note: String? = null,
    val justification: String? = null,
)

/*
 * Serializable input for a report; a decoded payload that omits fields gets a null expense type
 * and zero personal amount.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
data class AddCardTxnInput(
    val reportId: String,
    val expenseTypeId: String? = null,
    val personalAmount: Long = 0,
)

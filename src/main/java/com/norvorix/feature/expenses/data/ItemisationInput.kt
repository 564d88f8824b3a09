/*
 * Carries one itemised expense line, with a required type id and amount, optional details, and tax
 * amounts that default to zero.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/**
 * When decoding, fields with defaults may be absent, but expenseTypeId and amount must be present
 * or decoding fails.
 */
@Serializable
data class ItemisationInput(
    val expenseTypeId: String,
    val date: String? = null,
    val amount: Long,
    val description: String? = null,
    val personal: Boolean = false,
    val quantity: Double? = null,
    val taxableValue: Long? = null,
    val cgst: Long = 0,
    val sgst: Long = 0,
    val igst: Long = 0,
    val cess: Long = 0,
)

/*
 * Serializable trip report summary; every field except id has a default, so decoding tolerates
 * missing ones.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/**
 * Totals are whole-number Longs starting at zero.
 */
@Serializable
data class TripReport(
    val id: String,
    val number: String = "",
    val name: String = "",
    val status: String = "draft",
    val totalClaimed: Long = 0,
    val totalApproved: Long = 0,
    val totalReimbursable: Long = 0,
)

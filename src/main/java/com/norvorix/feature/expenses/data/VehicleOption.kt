/*
 * Holds one serializable vehicle record with category, fuel and ownership codes as strings,
 * optional distance limits and per-km rate, and this month's distance.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/**
 * Only id is required; any other property missing from decoded input takes the default shown, such
 * as kmThisMonth of 0.0.
 */
@Serializable
data class VehicleOption(
    val id: String,
    val code: String = "",
    val name: String = "",
    val category: String = "four_wheeler",
    val fuel: String = "petrol_diesel",
    val ownership: String = "personal",
    val dailyKmLimit: Double? = null,
    val monthlyKmLimit: Double? = null,
    val perquisite: Boolean = false,
    val ratePerKm: Long? = null,
    val kmThisMonth: Double = 0.0,
)

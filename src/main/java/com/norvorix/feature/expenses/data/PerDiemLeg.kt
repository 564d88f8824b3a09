/*
 * Serializable per-diem leg: a date string plus an optional city and country, which default to
 * null.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
data class PerDiemLeg(
    val date: String,
    val city: String? = null,
    val country: String? = null,
)

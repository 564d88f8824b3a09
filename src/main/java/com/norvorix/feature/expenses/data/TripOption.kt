package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/**
 * Serializable summary of a recorded trip. Only [id] is required; every other
 * field falls back to its default when missing.
 */
@Serializable
data class TripOption(
    val id: String,
    val startedAt: String = "",
    val endedAt: String = "",
    val distanceKm: Double = 0.0,
    val pathKm: Double? = null,
    val pointCount: Int = 0,
    val fromLabel: String? = null,
    val toLabel: String? = null,
    val device: String? = null,
    val claimed: Boolean = false,
)

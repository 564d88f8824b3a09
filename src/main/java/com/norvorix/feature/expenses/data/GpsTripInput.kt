/*
 * Serializable GPS trip: start and end strings and kilometre distance are required, while points,
 * end labels and device default to empty or null.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
data class GpsTripInput(
    val startedAt: String,
    val endedAt: String,
    val distanceKm: Double,
    val points: List<TripPointInput> = emptyList(),
    val fromLabel: String? = null,
    val toLabel: String? = null,
    val device: String? = null
)

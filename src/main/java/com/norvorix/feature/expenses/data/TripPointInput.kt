package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/** One point of a trip with its coordinates. */
@Serializable
data class TripPointInput(
    val lat: Double,
    val lng: Double,
    val t: String? = null,
)

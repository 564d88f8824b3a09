package com.norvorix.feature.expenses.trips

import kotlinx.serialization.Serializable

/**
 * A single recorded location sample of a trip: position, timestamp [t], accuracy and an
 * optional [speed].
 */
@Serializable
data class TripPoint(
    val lat: Double,
    val lng: Double,
    val t: Long,
    val accuracy: Float = 10f,
    val speed: Float? = null,
)

/*
 * Holds the route and distance details of a mileage expense as an immutable value that
 * kotlinx.serialization can encode and decode.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/**
 * Decoding fails unless vehicleTypeId, from, to and distanceSource are present; every other field
 * has a default, so input may leave it out.
 */
@Serializable
data class MileageMeta(
    val vehicleTypeId: String,
    val from: GeoPoint,
    val to: GeoPoint,
    val waypoints: List<GeoPoint> = emptyList(),
    val roundTrip: Boolean = false,
    val distanceSource: String,
    val manualKm: Double? = null,
    val manualReason: String? = null,
    val gpsTripId: String? = null,
    val startAtHome: Boolean = false,
    val endAtHome: Boolean = false,
    val purpose: String? = null
)

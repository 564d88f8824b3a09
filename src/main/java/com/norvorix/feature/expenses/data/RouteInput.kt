/*
 * Serializable route request needing both endpoints; waypoints and roundTrip may be omitted.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
public data class RouteInput(
    val from: GeoPoint,
    val to: GeoPoint,
    val waypoints: List<GeoPoint> = emptyList(),
    val roundTrip: Boolean = false,
)

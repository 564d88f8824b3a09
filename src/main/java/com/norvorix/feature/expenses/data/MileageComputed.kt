/*
 * Holds one serializable mileage record with its vehicle, distances, per-kilometre rate, amount,
 * route details, optional endpoints and GPS trip id.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so serialized input that lacks a field still decodes, giving
 * "manual" as distance source, zero distances, rate and amount, and null route, endpoints and
 * trip.
 */
@Serializable
data class MileageComputed(
    val vehicleTypeId: String = "",
    val vehicleName: String = "",
    val distanceSource: String = "manual",
    val grossKm: Double = 0.0,
    val deductionKm: Double = 0.0,
    val km: Double = 0.0,
    val ratePerKm: Long = 0L,
    val routeKm: Double? = null,
    val routeProvider: String? = null,
    val estimated: Boolean = false,
    val amount: Long = 0L,
    val from: GeoPoint? = null,
    val to: GeoPoint? = null,
    val gpsTripId: String? = null,
)

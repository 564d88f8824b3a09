/*
 * Serializable mileage settings, with defaults so decoding works when any field is missing.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
data class MileageProfile(
    val commuteKm: Double = 0.0,
    val homeLabel: String? = null,
    val defaultVehicleTypeId: String? = null
)

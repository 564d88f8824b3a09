/*
 * Holds one trip request as a serializable value with route, dates, travel mode, estimate,
 * violations and status timestamps.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/**
 * Only id has no default, so decoding fails without it; any other missing key takes its default,
 * such as status "draft".
 */
@Serializable
data class TripRequest(
    val id: String,
    val number: String = "",
    val employeeId: String = "",
    val name: String = "",
    val purpose: String = "",
    val fromCity: String = "",
    val toCity: String = "",
    val toTier: Int? = null,
    val startDate: String = "",
    val endDate: String = "",
    val travelMode: String = "air",
    val costCentreId: String? = null,
    val totalEstimate: Long = 0,
    val violations: List<Violation> = emptyList(),
    val comments: String? = null,
    val status: String = "draft",
    val submittedAt: String? = null,
    val approvedAt: String? = null,
    val closedAt: String? = null,
)

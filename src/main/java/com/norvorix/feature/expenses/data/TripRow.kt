/*
 * Holds one trip record as an immutable data class that kotlinx.serialization can encode and
 * decode.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding; absent keys take their defaults, such as status "draft",
 * travelMode "air", totalEstimate 0 and null timestamps.
 */
@Serializable
data class TripRow(
    val id: String,
    val number: String = "", val name: String = "",
    val status: String = "draft",
    val employeeName: String = "", val employeeCode: String = "",
    val fromCity: String = "", val toCity: String = "",
    val startDate: String = "", val endDate: String = "",
    val travelMode: String = "air",
    val totalEstimate: Long = 0,
    val violations: List<Violation> = emptyList(),
    val submittedAt: String? = null, val createdAt: String? = null,
)

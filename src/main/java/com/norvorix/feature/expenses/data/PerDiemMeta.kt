/*
 * Describes a per diem claim as a serializable record of the trip's range, its legs and optional
 * details.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from decoded input, while start, end and legs must be
 * present.
 */
@Serializable
data class PerDiemMeta(
    val start: String,
    val end: String,
    val legs: List<PerDiemLeg>,
    val days: List<PerDiemDayInput> = emptyList(),
    val claimLodging: Boolean = false,
    val actualSpent: Long? = null,
    val purpose: String? = null,
)

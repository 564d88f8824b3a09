/*
 * Carries a travel request's trip details, nested cost estimates and optional advance for
 * kotlinx.serialization.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/**
 * On decoding, missing fields that have defaults take them, while the seven without defaults are
 * required.
 */
@Serializable
data class TravelRequestInput(
    val name: String,
    val purpose: String,
    val fromCity: String,
    val toCity: String,
    val startDate: String,
    val endDate: String,
    val travelMode: String = "air",
    val estimates: List<EstimateInput> = emptyList(),
    val advanceAmount: Long? = null,
    val advanceNeededBy: String? = null,
    val comments: String? = null,
)

/*
 * Holds one serializable allocation line tied to a cost centre id.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/**
 * Decoding requires costCentreId; other missing fields take their defaults, with amount zero.
 */
@Serializable
data class Allocation(
    val id: String? = null,
    val costCentreId: String,
    val project: String? = null,
    val percent: Double? = null,
    val amount: Long = 0L,
)

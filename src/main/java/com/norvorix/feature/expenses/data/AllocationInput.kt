package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/**
 * Allocation line input.
 */
@Serializable
data class AllocationInput(
    val costCentreId: String,
    val project: String? = null,
    val percent: Double? = null,
    val amount: Long? = null,
)

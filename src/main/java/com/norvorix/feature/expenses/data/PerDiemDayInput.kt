/*
 * Serializable record of one day's per-diem input; all five flags default to false, so only the
 * date is required.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
data class PerDiemDayInput(
    val date: String,
    val breakfast: Boolean = false,
    val lunch: Boolean = false,
    val dinner: Boolean = false,
    val lodgingProvided: Boolean = false,
    val exclude: Boolean = false,
)

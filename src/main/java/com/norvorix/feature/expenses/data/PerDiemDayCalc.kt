/*
 * Holds one day's rate, percentage, allowance, deductions, lodging and amount as an immutable
 * serializable record, with defaults so decoding input that omits keys still succeeds.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/**
 * Only tier and hours are nullable; money fields default to zero.
 */
@Serializable
data class PerDiemDayCalc(
    val date: String = "",
    val kind: String = "full",
    val location: String = "",
    val tier: Int? = null,
    val hours: Double? = null,
    val fullRate: Long = 0L,
    val pct: Double = 100.0,
    val allowance: Long = 0L,
    val deductions: Map<String, Long> = emptyMap(),
    val lodging: Long = 0L,
    val excluded: Boolean = false,
    val amount: Long = 0L,
)

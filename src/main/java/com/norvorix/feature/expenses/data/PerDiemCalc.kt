/*
 * Holds a serializable per-diem result: per-day entries, Long amounts and missing rate names.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts input that omits any of them.
 */
@Serializable
data class PerDiemCalc(
    val days: List<PerDiemDayCalc> = emptyList(),
    val total: Long = 0,
    val mie: Long = 0,
    val lodging: Long = 0,
    val deductions: Long = 0,
    val missingRates: List<String> = emptyList(),
)

/*
 * Holds a per-diem calculation, tax-mode string and perquisite amount; every field has a default.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
data class PerDiemComputed(
    val calc: PerDiemCalc = PerDiemCalc(),
    val taxMode: String = "exempt_to_extent_spent",
    val perquisiteAmount: Long = 0L,
)

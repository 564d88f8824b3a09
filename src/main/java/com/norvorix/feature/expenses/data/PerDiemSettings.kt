/*
 * Serializable per-diem options; when decoded input omits a field, its default applies, such as
 * firstLastDayPct 75.0.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
data class PerDiemSettings(
    val enabled: Boolean = true,
    val partialDayMode: String = "percent",
    val firstLastDayPct: Double = 75.0,
    val lodgingEnabled: Boolean = false,
    val taxMode: String = "exempt_to_extent_spent"
)

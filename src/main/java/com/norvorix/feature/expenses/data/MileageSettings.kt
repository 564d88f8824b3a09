package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/**
 * Mileage policy settings. `roadFactor` converts air-line to road miles; `mismatchTolerancePct`
 * is the allowed difference, in percent, between distances; `commuteDeduction` is off by default;
 * `manualReasonRequired` asks for a reason on hand-typed trips; `allowRateOverride` lets the rate
 * be overridden.
 */
@Serializable
data class MileageSettings(
    val enabled: Boolean = true,
    val roadFactor: Double = 1.3,
    val mismatchTolerancePct: Double = 15.0,
    val commuteDeduction: Boolean = false,
    val manualReasonRequired: Boolean = true,
    val allowRateOverride: Boolean = false,
    val limitSeverity: String = "soft",
)

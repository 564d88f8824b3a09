/*
 * Groups mileage and per-diem settings; fields missing when decoding fall back to
 * default-constructed settings.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
data class AllowanceSettings(
    val mileage: MileageSettings = MileageSettings(),
    val perDiem: PerDiemSettings = PerDiemSettings()
)

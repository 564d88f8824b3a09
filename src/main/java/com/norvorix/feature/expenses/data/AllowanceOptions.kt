/*
 * Bundles allowance settings, provider status, allowance types, an optional grade, a mileage
 * profile and vehicle, per-diem rate and trip option lists into one serializable value.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds with any key missing: nested objects get
 * their defaults, lists become empty and grade stays null.
 */
@Serializable
data class AllowanceOptions(
    val settings: AllowanceSettings = AllowanceSettings(),
    val provider: ProviderStatus = ProviderStatus(),
    val types: AllowanceTypes = AllowanceTypes(),
    val grade: String? = null,
    val profile: MileageProfile = MileageProfile(),
    val vehicleTypes: List<VehicleOption> = emptyList(),
    val perDiemRates: List<PerDiemRateOption> = emptyList(),
    val trips: List<TripOption> = emptyList()
)

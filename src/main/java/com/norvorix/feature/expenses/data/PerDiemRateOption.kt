/*
 * Holds one serializable per-diem rate option, identified by id, with optional tier, country,
 * grade and lodging rate.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/**
 * When decoding, any missing field except id takes its default, so tier, country, grade and
 * lodgingRate become null.
 */
@Serializable
data class PerDiemRateOption(
    val id: String,
    val locationKind: String = "tier",
    val tier: Int? = null,
    val country: String? = null,
    val grade: String? = null,
    val effectiveFrom: String = "",
    val mieRate: Long = 0,
    val lodgingRate: Long? = null,
)

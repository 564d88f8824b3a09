/*
 * Holds optional mileage and per-diem kinds; fields missing when decoding become null.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
data class AllowanceTypes(
    val mileage: KindType? = null,
    val perDiem: KindType? = null
)

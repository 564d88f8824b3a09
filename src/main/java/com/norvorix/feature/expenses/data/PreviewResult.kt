package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/** Preview result; either part may be absent. */
@Serializable
data class PreviewResult(
    val mileage: MileageComputed? = null,
    val perDiem: PerDiemComputed? = null,
)

/*
 * Pairs a required type string with TripDetail and AdvanceDetail, each null when absent.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
data class TravelApprovalDetail(
    val type: String,
    val travel: TripDetail? = null,
    val advance: AdvanceDetail? = null,
)

package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/** A trip request together with its estimates, approvals, actions, advance, reports and blockers. */
@Serializable
data class TripDetail(
    val request: TripRequest,
    val employee: ReportEmployee = ReportEmployee(),
    val estimates: List<EstimateLine> = emptyList(),
    val costCentreName: String? = null,
    val approvals: List<StepRow> = emptyList(),
    val actions: List<TravelActionRow> = emptyList(),
    val advance: AdvanceRow? = null,
    val reports: List<TripReport> = emptyList(),
    val compare: Compare? = null,
    val blockers: List<TravelBlocker> = emptyList(),
)

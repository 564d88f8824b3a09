package com.norvorix.feature.expenses.trips

import kotlinx.serialization.Serializable

/** A trip as captured, with its recorded points and recording state. */
@Serializable
data class RecordedTrip(
    val startedAt: Long = 0L,
    val endedAt: Long? = null,
    val points: List<TripPoint> = emptyList(),
    val recording: Boolean = false,
    val companyId: String? = null,
    val lowPower: Boolean = false,
) {
    /** Filtered, smoothed distance in km. */
    val km: Double get() = TripDistance.km(points)

    /**
     * A default instance has startedAt 0, so exists stays false until a positive start time is
     * set.
     */
    val exists: Boolean get() = startedAt > 0L
}

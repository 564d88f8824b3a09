package com.norvorix.feature.expenses.ui

import androidx.compose.runtime.State
import com.norvorix.feature.expenses.ExpenseModule
import com.norvorix.feature.expenses.data.ExpenseBackend
import com.norvorix.feature.expenses.data.GpsTripInput
import com.norvorix.feature.expenses.data.TripOption
import com.norvorix.feature.expenses.data.TripPointInput
import com.norvorix.feature.expenses.trips.RecordedTrip
import com.norvorix.feature.expenses.trips.TripDistance
import com.norvorix.feature.expenses.trips.TripPoint
import java.time.Instant

/** Uploads the recorded trip: its times, distance (at least 0.1 km), filtered points,
 *  end labels and the device name. An unfinished trip ends now. */
internal suspend fun ExpenseBackend.uploadRecordedTrip(pts: List<TripPoint>, fromLabel: String?, toLabel: String?, x: ExpenseModule, trip: State<RecordedTrip>): TripOption = uploadTrip(
    GpsTripInput(
        Instant.ofEpochMilli(trip.value.startedAt).toString(),
        Instant.ofEpochMilli(trip.value.endedAt ?: System.currentTimeMillis()).toString(),
        trip.value.km.coerceAtLeast(0.1),
        // Only the filtered points are sent; the distance comes from the recorded trip.
        TripDistance.filter(pts).map { TripPointInput(it.lat, it.lng, Instant.ofEpochMilli(it.t).toString()) },
        fromLabel,
        toLabel,
        x.core.deviceName
    )
)

package com.norvorix.feature.expenses.trips

import com.norvorix.feature.expenses.local.JsonFileStore
import java.io.File

/** The one GPS trip on this phone: recording, then finished until it is claimed or discarded. */
class TripStore(dir: File) :
    JsonFileStore<RecordedTrip>(File(dir, "trip.json"), RecordedTrip.serializer(), RecordedTrip()) {

    /** Begin a new trip, replacing any stored one. */
    suspend fun start(startedAt: Long, companyId: String?) =
        update { RecordedTrip(startedAt = startedAt, recording = true, companyId = companyId) }

    /** Append a fix while recording. */
    suspend fun add(point: TripPoint) = update { if (it.recording) it.copy(points = it.points + point) else it }

    suspend fun setLowPower(on: Boolean) = update { if (it.recording) it.copy(lowPower = on) else it }

    /** Finish recording; the trip stays until it is claimed or discarded. */
    suspend fun stop(endedAt: Long) = update { if (it.recording) it.copy(recording = false, endedAt = endedAt) else it }

    suspend fun discard() = update { RecordedTrip() }
}

package com.norvorix.finance.data.local

import com.norvorix.core.data.remote.PunchRequest
import kotlinx.serialization.Serializable

/**
 * A punch captured offline and stored as JSON until it can be sent.
 */
@Serializable
data class QueuedPunch(
    val clientId: String,
    val kind: String,
    val mode: String,
    val lat: Double? = null,
    val lng: Double? = null,
    val accuracy: Double? = null,
    val selfie: String? = null,
    val capturedAt: String,
    val companyId: String? = null,
    val attempts: Int = 0,
    /** Either [WAITING] or [FAILED]. */
    val state: String = WAITING,
    /** The last error recorded for this punch, if any. */
    val lastError: String? = null
) {
    /**
     * Always marks the request as sent from the queue; companyId, attempts, state and lastError
     * stay local and are never sent.
     */
    fun toRequest() = PunchRequest(
        kind = kind,
        mode = mode,
        lat = lat,
        lng = lng,
        accuracy = accuracy,
        selfie = selfie,
        clientId = clientId,
        capturedAt = capturedAt,
        offline = true
    )

    companion object {
        // Stored as plain strings in the JSON, so renaming these values breaks reading punches
        // already queued.
        const val WAITING = "waiting"
        const val FAILED = "failed"
    }
}

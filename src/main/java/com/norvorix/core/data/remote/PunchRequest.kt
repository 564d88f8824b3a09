package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

/**
 * Punch request.
 */
@Serializable
data class PunchRequest(
    val kind: String,
    val mode: String = "office",
    val lat: Double? = null,
    val lng: Double? = null,
    val accuracy: Double? = null,
    val selfie: String? = null,
    val clientId: String,
    val capturedAt: String? = null,
    val offline: Boolean? = null
)

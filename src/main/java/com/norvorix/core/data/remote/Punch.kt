/*
 * Holds one punch record that kotlinx.serialization encodes and decodes. Every field has a
 * default, so a payload with missing keys still decodes.
 */
package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

/**
 * With no result and no status in the payload, status defaults to "pending", so outcome is
 * "pending". A result of "approved" overrides any status. An unknown result such as "void" makes
 * outcome return the status.
 */
@Serializable
data class Punch(
    val id: String = "",
    val day: String = "",
    val kind: String = "in",
    val time: String = "",
    val at: String? = null,
    val mode: String = "office",
    val source: String = "punch",
    val status: String = "pending",
    val result: String? = null,
    val reasons: List<String> = emptyList(),
    val distanceM: Double? = null,
    val matchedLocation: String? = null,
    val accuracyM: Double? = null,
    val hasSelfie: Boolean = false,
    val lateMinutes: Int = 0,
    val reviewNote: String? = null,
    val clientId: String? = null,
    val capturedAt: String? = null,
    val offline: Boolean? = null,
) {
    /** Outcome taken from [result] ("review" counts as "pending"); falls back to [status] when it is missing or unknown. */
    val outcome: String
        get() = when (result) {
            "approved" -> "approved"
            "rejected" -> "rejected"
            "review", "pending" -> "pending"
            else -> status
        }
}

package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** A request as returned by the portal. */
@Serializable
data class PortalRequest(
    val id: String,
    val kind: String = "",
    val status: String = "pending",
    val fromDate: String? = null,
    val toDate: String? = null,
    val halfDay: Boolean = false,
    val days: Double? = null,
    val leaveTypeId: String? = null,
    val reason: String? = null,
    val payload: JsonObject = JsonObject(emptyMap()),
    val reviewNote: String? = null,
    val createdAt: String? = null,
)

/*
 * Serializable leave request: the type and dates must be present, while halfDay and reason take
 * defaults when absent.
 */
package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class LeaveRequest(
    val leaveTypeId: String,
    val from: String,
    val to: String,
    val halfDay: Boolean = false,
    val reason: String = "",
)

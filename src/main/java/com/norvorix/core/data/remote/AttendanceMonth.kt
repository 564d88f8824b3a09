/*
 * Serializable model pairing a month string with its list of days.
 */
package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

/**
 * Missing JSON fields decode to an empty string and list.
 */
@Serializable
data class AttendanceMonth(
    val month: String = "",
    val days: List<MonthDay> = emptyList(),
)

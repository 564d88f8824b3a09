package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

/** Attendance block — days paid, days in month, and LOP days. */
@Serializable
data class SlipAttendance(
    val daysPaid: Double = 0.0,
    val daysInMonth: Double = 0.0,
    val lopDays: Double = 0.0
)

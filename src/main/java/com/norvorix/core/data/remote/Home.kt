/*
 * Holds a serializable snapshot of today's punches, check-in state, shift, leave balances, latest
 * payslip and pending request count.
 */
package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing on decode become empty, false, zero, null or "none".
 */
@Serializable
data class Home(
    val today: String = "", val weeklyOff: Boolean = false,
    val punches: List<Punch> = emptyList(),
    val checkedIn: Boolean = false, val checkedOut: Boolean = false,
    val wfhToday: String = "none",
    val checks: Checks = Checks(),
    val shift: Shift = Shift(),
    val leave: List<Balance> = emptyList(),
    val latestPayslip: SlipSummary? = null,
    val pendingRequests: Int = 0
)

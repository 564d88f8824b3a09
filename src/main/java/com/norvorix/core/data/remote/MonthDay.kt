/*
 * Serializable record of one dated day, with its punches, its credit and optional leave details.
 */
package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded input take these defaults.
 */
@Serializable
data class MonthDay(
    val date: String,
    val weeklyOff: Boolean = false,
    val future: Boolean = false,
    val punches: List<Punch> = emptyList(),
    val credit: Double = 0.0,
    val leave: DayLeave? = null,
    val wfh: String? = null,
    val regularisation: String? = null,
)

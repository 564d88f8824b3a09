/*
 * Serializable settings for advances and approval; every field has a default, so missing keys
 * still decode.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
data class TravelConfig(
    val advanceMaxPercent: Double = 100.0,
    val advanceReminderDays: Int = 30,
    val balance: AdvanceBalance = AdvanceBalance(),
    val isApprover: Boolean = false,
    val waiting: Int = 0,
)

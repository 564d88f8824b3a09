package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/**
 * Only reportId is required when decoding; any other missing field takes its default, so absent
 * totals read as 0 and an absent submittedAt as null.
 */
@Serializable
data class InboxRow(
    val reportId: String,
    val number: String = "",
    val name: String = "",
    val employeeName: String = "",
    val employeeCode: String = "",
    val totalClaimed: Long = 0L,
    val totalApproved: Long = 0L,
    val submittedAt: String? = null,
    val step: String = "",
    val onBehalfOf: String? = null,
    val riskFlags: Int = 0,
)

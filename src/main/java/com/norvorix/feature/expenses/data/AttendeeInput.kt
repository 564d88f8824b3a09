package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/** An attendee of an expense entry. */
@Serializable
data class AttendeeInput(
    val kind: String,
    val employeeId: String? = null,
    val name: String? = null,
    val companyName: String? = null,
    val title: String? = null
)

/*
 * Carries the fields of an expense report as a serializable value; only the name is required and
 * every other field defaults to null.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
data class ReportInput(
    val name: String,
    val purpose: String? = null,
    val startDate: String? = null,
    val endDate: String? = null,
    val costCentreId: String? = null,
    val project: String? = null,
    val comments: String? = null,
    val travelRequestId: String? = null,
)

/*
 * Describes one travel inbox entry for kotlinx serialization; only type and id are required, so
 * decoding still succeeds when other keys are absent.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/**
 * Advance, route, both dates, submittedAt and onBehalfOf become null when absent, so readers must
 * null-check them.
 */
@Serializable
data class TravelInboxRow(
    val type: String,
    val id: String,
    val number: String = "",
    val name: String = "",
    val employeeName: String = "",
    val employeeCode: String = "",
    val amount: Long = 0,
    val advance: Long? = null,
    val route: String? = null,
    val startDate: String? = null,
    val endDate: String? = null,
    val submittedAt: String? = null,
    val step: String = "",
    val onBehalfOf: String? = null,
    val flags: Int = 0,
)

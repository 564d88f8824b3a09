/*
 * Holds one advance record for decoding with kotlinx.serialization, keeping amounts as whole Long
 * numbers and dates and timestamps as unparsed strings.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/**
 * Every property except id has a default, so absent keys decode to empty text, null, zero, false
 * or "draft", while input lacking id fails to decode.
 */
@Serializable
data class AdvanceRow(
    val id: String,
    val number: String = "",
    val employeeId: String = "",
    val employeeName: String? = null,
    val employeeCode: String? = null,
    val travelRequestId: String? = null,
    val travelNumber: String? = null,
    val reportId: String? = null,
    val purpose: String = "",
    val amount: Long = 0,
    val neededBy: String? = null,
    val status: String = "draft",
    val issuedDate: String? = null,
    val issuedAmount: Long = 0,
    val appliedAmount: Long = 0,
    val repaidAmount: Long = 0,
    val outstanding: Long = 0,
    val ageDays: Int? = null,
    val recoveryDue: Boolean = false,
    val submittedAt: String? = null,
    val createdAt: String? = null,
)

/*
 * Holds one expense report row for serialization: status, employee, date range, totals, risk flags
 * and optional timestamps and links. Editability is derived from the status.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/**
 * Every field except id has a default, so payloads lacking them still decode; dates stay as raw
 * strings.
 */
@Serializable
data class ReportRow(
    val id: String,
    val number: String = "",
    val name: String = "",
    val status: String = "draft",
    val employeeId: String = "",
    val employeeName: String = "",
    val employeeCode: String = "",
    val startDate: String? = null,
    val endDate: String? = null,
    val totalClaimed: Long = 0,
    val totalApproved: Long = 0,
    val totalReimbursable: Long = 0,
    val totalItc: Long = 0,
    val riskFlags: List<RiskFlag> = emptyList(),
    val submittedAt: String? = null,
    val paidAt: String? = null,
    val exportedAt: String? = null,
    val voucherId: String? = null,
    val paymentBatchId: String? = null,
    val createdAt: String? = null,
    val purpose: String? = null,
    val costCentreId: String? = null,
    val project: String? = null,
    val comments: String? = null,
    val policyId: String? = null,
    val paymentApprovedAt: String? = null,
    val travelRequestId: String? = null
) {
    /**
     * Getter-only, so it has no backing field and is not serialized; any status outside
     * ReportStatus.EDITABLE, including unknown strings, reads as not editable.
     */
    val editable: Boolean get() = status in ReportStatus.EDITABLE
}

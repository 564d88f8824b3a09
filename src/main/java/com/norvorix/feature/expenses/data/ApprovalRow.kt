/*
 * Holds one approval row, keyed by id and placed by round and seq, with approver, status and
 * action details, decoded and encoded by kotlinx.serialization.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/**
 * Only id has no default, so decoding input without it fails, while any other missing field takes
 * the default shown.
 */
@Serializable
data class ApprovalRow(
    val id: String,
    val round: Int = 1,
    val seq: Int = 1,
    val kind: String = "manager",
    val name: String = "",
    val approverEmployeeId: String? = null,
    val approverName: String? = null,
    val status: String = "pending",
    val actedByName: String? = null,
    val actedAt: String? = null,
    val comment: String? = null,
    val current: Boolean = true,
)

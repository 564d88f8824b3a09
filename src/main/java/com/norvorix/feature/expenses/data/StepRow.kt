/*
 * Holds one step row as a serializable record with round and sequence numbers, approver details,
 * status and comment.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so decoding succeeds when the input omits any other field.
 */
@Serializable
data class StepRow(
    val id: String,
    val round: Int = 1,
    val seq: Int = 1,
    val kind: String = "manager",
    val name: String = "",
    val approverEmployeeId: String? = null,
    val approverName: String? = null,
    val actedByName: String? = null,
    val status: String = "pending",
    val comment: String? = null,
    val current: Boolean = true,
)

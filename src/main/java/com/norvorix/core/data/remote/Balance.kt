/*
 * Holds one leave type's balance figures for kotlinx serialization; only leaveTypeId is required,
 * and other missing fields fall back to their defaults.
 */
package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class Balance(
    val leaveTypeId: String,
    val code: String = "",
    val name: String = "",
    val paid: Boolean = true,
    val opening: Double = 0.0,
    val accrued: Double = 0.0,
    val taken: Double = 0.0,
    val closing: Double = 0.0,
    val pending: Double = 0.0,
    val available: Double = 0.0
)

package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

/** Summary of one slip for a payroll run. */
@Serializable
data class SlipSummary(
    val runId: String,
    val month: String = "",
    val label: String = "",
    val gross: Long = 0,
    val deductions: Long = 0,
    val netPay: Long = 0,
    val daysPaid: Double = 0.0,
    val payDate: String? = null,
)

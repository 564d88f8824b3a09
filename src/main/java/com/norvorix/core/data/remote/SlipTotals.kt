/*
 * Serializable holder of four Long totals, each decoding as zero when absent from input.
 */
package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SlipTotals(
    val gross: Long = 0L,
    val reimbursements: Long = 0L,
    val deductions: Long = 0L,
    val netPay: Long = 0L,
)

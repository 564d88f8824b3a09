/*
 * Serializable payslip breakdown of earning and deduction lines plus totals and attendance; every
 * field has a default, so absent keys still decode.
 */
package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PayslipDetail(
    val earnings: List<SlipLine> = emptyList(),
    val deductions: List<SlipLine> = emptyList(),
    val totals: SlipTotals = SlipTotals(),
    val attendance: SlipAttendance = SlipAttendance(),
)

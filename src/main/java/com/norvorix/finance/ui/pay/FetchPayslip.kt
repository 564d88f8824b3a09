/*
 * Wraps Backend.payslip(runId) as a suspending extension that returns its PayslipDetail.
 */
package com.norvorix.finance.ui.pay

import com.norvorix.core.data.Backend
import com.norvorix.core.data.remote.PayslipDetail

suspend fun Backend.fetchPayslip(runId: String): PayslipDetail =
    payslip(runId)

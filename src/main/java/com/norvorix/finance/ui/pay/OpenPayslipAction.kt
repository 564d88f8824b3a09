package com.norvorix.finance.ui.pay

import androidx.navigation.NavHostController
import com.norvorix.core.data.remote.SlipSummary
import com.norvorix.finance.ui.openPayslip

/** Open a payslip detail from a summary row. */
fun openPayslipAction(nav: NavHostController, s: SlipSummary) =
    nav.openPayslip(s.runId, s.label, s.month)

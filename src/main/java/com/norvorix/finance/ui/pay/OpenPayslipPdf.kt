package com.norvorix.finance.ui.pay

import android.content.Context
import com.norvorix.finance.AppContainer

/** Download the payslip with the flag off. */
suspend fun downloadPayslipUnflagged(context: Context, container: AppContainer, runId: String, month: String) =
    downloadPayslip(context, container, runId, month, false)

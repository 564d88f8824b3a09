package com.norvorix.finance.ui.pay

import android.content.Context
import com.norvorix.finance.AppContainer

/** Download the payslip and share it. */
suspend fun sharePayslipPdf(context: Context, container: AppContainer, runId: String, month: String) =
    downloadPayslip(context, container, runId, month, true)

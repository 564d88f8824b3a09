package com.norvorix.finance.ui.pay

import android.content.Context
import com.norvorix.finance.AppContainer

/** Download the payslip and open it (shared when no app can show it). */
suspend fun openPayslipPdf(context: Context, container: AppContainer, runId: String, month: String) =
    downloadPayslip(context, container, runId, month, false)

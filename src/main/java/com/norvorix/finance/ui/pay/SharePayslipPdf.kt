package com.norvorix.finance.ui.pay

import android.content.Context
import com.norvorix.finance.AppContainer

/** Download the payslip with the flag on. */
suspend fun downloadPayslipFlagged(context: Context, container: AppContainer, runId: String, month: String) =
    downloadPayslip(context, container, runId, month, true)

package com.norvorix.finance.ui.pay

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.norvorix.core.Dates
import com.norvorix.core.Money
import com.norvorix.core.ui.common.AppCard
import com.norvorix.core.ui.common.Faint
import com.norvorix.core.ui.common.LoadView
import com.norvorix.core.ui.common.LocalSnackbar
import com.norvorix.core.ui.common.rememberLoad
import com.norvorix.finance.ui.common.container
import kotlinx.coroutines.launch

/** Loads one payslip and lists its attendance, earnings, deductions and net pay. */
@Composable
fun PayslipScreen(runId: String, label: String, month: String) {
    val context = LocalContext.current
    val c = container()
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current
    var busy by remember { mutableStateOf(false) }
    val data = rememberLoad("payslip", runId) { session.api { payslipApi(runId) } }
    LoadView(data) { p ->
        item {
            // The LOP suffix is appended only when lopDays is above zero. Zero or negative values
            // add nothing to the line.
            Faint("Days paid ${Dates.number(p.attendance.daysPaid)} of ${Dates.number(p.attendance.daysInMonth)}" +
                    if (p.attendance.lopDays > 0.0) " · LOP ${Dates.number(p.attendance.lopDays)}" else "")
        }
        // The Earnings total is gross plus reimbursements, so it differs from totals.gross
        // whenever reimbursements are non-zero. For example, 50000 gross and 2000 reimbursements
        // show 52000.
        item { Lines("Earnings", p.earnings, p.totals.gross + p.totals.reimbursements) }
        item { Lines("Deductions", p.deductions, p.totals.deductions) }
        item {
            AppCard {
                Row {
                    Text("Net pay", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                    Text(Money.format(p.totals.netPay), style = MaterialTheme.typography.titleLarge)
                }
            }
        }
        item {
            // Busy flag blocks repeated taps while the action runs.
            Button(
                onClick = {
                    scope.launch {
                        busy = true
                        try {
                            sharePayslip(context, c, runId, month)
                        } catch (e: Exception) {
                            // An exception with a null message falls back to the fixed text.
                            snackbar.showSnackbar(e.message ?: "Could not share payslip")
                        } finally {
                            // finally clears busy after both success and failure. Without it, a
                            // failed share would leave the button disabled until the screen is
                            // recreated.
                            busy = false
                        }
                    }
                },
                enabled = !busy,
            ) { Text("Share payslip") }
        }
    }
}

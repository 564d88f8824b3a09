package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import com.norvorix.core.ui.common.LoadView
import com.norvorix.core.ui.common.LocalSnackbar
import kotlinx.coroutines.launch

// The approval report screen: it loads a report, shows its body, and lets an approver
// choose approve, send back or reject, then confirm that choice.

/* -------------------------------------------------------------------------- */
/* Approver — report detail + decision                                        */
/* -------------------------------------------------------------------------- */

@Composable
fun ApprovalReportScreen(nav: NavHostController, id: String) {
    val x = expenseModule()
    val scope = rememberCoroutineScope()
    val snack = LocalSnackbar.current
    val state = rememberX("x-approval", id) { repo.call { reportDetail(id) } }
    // A non-null verdict is what opens the confirmation dialog.
    val verdict = remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        LoadView(state, Modifier.weight(1f)) { d ->
            reportBody(d, Viewer.APPROVER, onReceipt = { nav.navigate(XRoutes.receipt(it.id, false)) })
        }
        // While data is null, the decision bar is not shown.
        val d = state.data
        // Decision bar shows only when the report is submitted and awaiting a decision.
        if (d != null && d.report.status == "submitted") {
            // Disabled while busy, so no second decision can be picked during a submission.
            DecisionBar(onDecide = { verdict.value = it }, enabled = !busy)
        }
    }
    // Any verdict other than approve or send-back gets the reject title.
    verdict.value?.let { v ->
        val title = when (v) {
            "approve" -> "Approve this report?"
            "send-back" -> "Send back for changes?"
            else -> "Reject this report?"
        }
        // Confirming clears the verdict first, so the dialog closes before the submission runs;
        // busy stays true for the whole submitApproval call.
        DecisionDialog(
            verdict = v,
            title = title,
            onDismiss = { verdict.value = null },
            onConfirm = { comment ->
                verdict.value = null
                scope.launch { busy = true; submitApproval(x, id, v, comment, state, nav, snack); busy = false }
            },
        )
    }
}

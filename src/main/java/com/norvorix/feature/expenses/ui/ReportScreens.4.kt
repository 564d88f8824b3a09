package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.norvorix.core.ui.common.Faint
import com.norvorix.core.ui.common.LoadState
import com.norvorix.core.ui.common.act
import com.norvorix.feature.expenses.ExpenseModule
import com.norvorix.feature.expenses.data.Blocker
import com.norvorix.feature.expenses.data.ReportDetail
import com.norvorix.feature.expenses.data.ReportStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun ReportActions(
    detail: ReportDetail,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    x: ExpenseModule,
    id: String,
    data: LoadState<ReportDetail>,
    busy: Boolean,
    setBusy: (Boolean) -> Unit,
    onAddExpense: () -> Unit,
    onSubmit: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().navigationBarsPadding().padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        when {
            detail.report.editable -> {
                OutlinedButton(onAddExpense, Modifier.weight(1f).heightIn(min = 52.dp)) { Text("+ Add Expense") }
                // Submitting needs at least one entry and no action already in flight.
                Button(onSubmit, enabled = !busy && detail.entries.isNotEmpty(),
                    modifier = Modifier.weight(1f).heightIn(min = 52.dp)) { Text("Submit") }
            }
            // Recall is offered only while the report is submitted and no current approval step
            // has approved it yet; any other non-editable state just shows its status label.
            detail.report.status == "submitted" &&
                detail.approvals.none { it.current && it.status == "approved" } ->
                OutlinedButton(
                    onClick = {
                        scope.act(snackbar, "Report recalled \u2014 you can edit it again", { setBusy(it) }) {
                            x.repo.recallReport(id)
                            // Reload after recall so the editable controls come back.
                            data.reload()
                        }
                    },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                ) { Text("Recall Report") }
            else -> Faint(ReportStatus.label(detail.report.status), Modifier.padding(8.dp))
        }
    }
}

/** Routes an add-expense choice to its destination. */
private fun onReportMenu(nav: NavHostController, id: String, setAdding: (Boolean) -> Unit, key: String) {
    // The menu closes first; an unknown key only closes it.
    setAdding(false)
    when (key) {
        "regular" -> nav.navigate(XRoutes.entry(id))
        "mileage" -> nav.navigate(XRoutes.mileage(id))
        "perdiem" -> nav.navigate(XRoutes.perDiem(id))
        "capture" -> nav.navigate(XRoutes.capture("report:$id"))
        "inbox" -> nav.navigate(XRoutes.pickReport("inbox", id))
        "card" -> nav.navigate("x/cards")
    }
}

/** Submits the report with the given justifications and comment; any policy blockers are kept for display. */
private fun onSubmitReport(
    scope: CoroutineScope,
    x: ExpenseModule,
    snackbar: SnackbarHostState,
    data: LoadState<ReportDetail>,
    id: String,
    setBusy: (Boolean) -> Unit,
    setSubmitting: (Boolean) -> Unit,
    setBlockers: (List<Blocker>) -> Unit,
    justifications: Map<String, String>,
    comment: String?,
) {
    scope.launch {
        setBusy(true)
        try {
            // Non-empty blockers leave the submit sheet open so they can be shown; setBlockers
            // runs either way, so a clean submit clears blockers from an earlier try.
            val blockers = x.repo.submitReport(id, justifications, comment)
            setBlockers(blockers)
            if (blockers.isEmpty()) {
                setSubmitting(false)
                // Reload only after a clean submit, so the screen picks up the new status.
                data.reload()
                snackbar.showSnackbar("Report submitted")
            }
        } finally {
            // Runs even if submitReport throws, so the buttons never stay disabled.
            setBusy(false)
        }
    }
}

@Composable
private fun DeleteButton(
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    x: ExpenseModule,
    id: String,
    nav: NavHostController,
    setConfirmDelete: (Boolean) -> Unit,
) {
    TextButton(
        onClick = {
            setConfirmDelete(false)
            scope.act(snackbar, "Report deleted") {
                x.repo.deleteReport(id)
                // If deleteReport throws, this line is not reached and the screen stays open.
                nav.popBackStack()
            }
        },
    ) { Text("Delete") }
}

package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.norvorix.core.Money
import com.norvorix.core.ui.common.LoadView
import com.norvorix.core.ui.common.LocalSnackbar
import com.norvorix.feature.expenses.data.EntryRow
import com.norvorix.feature.expenses.data.ReportStatus
import kotlinx.coroutines.launch

@Composable
fun FinanceReportScreen(nav: NavHostController, id: String) {
    val x = expenseModule()
    val access by x.access.collectAsState()
    // Access may still be null while it loads, and that counts as no permission, so the processing
    // controls stay hidden until it arrives.
    val canProcess = access?.financeCanProcess == true
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current
    // Postings are optional: a failure there still shows the report with an empty list.
    val data = rememberX("x-fin-report", id) {
        val detail = repo.call { financeReport(id) }
        detail to runCatching { repo.call { financePostings(id) } }.getOrDefault(emptyList())
    }
    var adjusting by remember { mutableStateOf<EntryRow?>(null) }
    var verdict by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        LoadView(data, Modifier.weight(1f)) { (d, postings) ->
            val processable = canProcess && d.report.status in ReportStatus.PROCESSABLE
            reportBody(
                d,
                Viewer.FINANCE,
                postings,
                onReceipt = { nav.navigate(XRoutes.receipt(it.id, true)) },
                entryActions = if (processable) {
                    { e ->
                        if (e.itemisations.isEmpty()) {
                            TextButton(onClick = { adjusting = e }) { Text("Adjust") }
                        } else {
                            for (c in e.itemisations) {
                                TextButton(onClick = { adjusting = c }) {
                                    Text("Adjust \u201c${c.description ?: c.typeName}\u201d")
                                }
                            }
                        }
                    }
                } else {
                    null
                },
            )
        }
        val d = data.data?.first
        // Same rule as the per-entry Adjust buttons: the decision bar appears only once the report
        // has loaded, the user may process, and the status is processable.
        if (d != null && canProcess && d.report.status in ReportStatus.PROCESSABLE) {
            Surface(tonalElevation = 3.dp) {
                Row(
                    Modifier.fillMaxWidth().navigationBarsPadding().padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Reject takes only the width its content needs. Send back and Approve share
                    // the rest in a 1 : 1.3 ratio, so Approve is the wider of the two.
                    OutlinedButton(
                        onClick = { verdict = "reject" },
                        modifier = Modifier.heightIn(min = 52.dp),
                        enabled = !busy,
                    ) { Text("Reject") }
                    OutlinedButton(
                        onClick = { verdict = "send-back" },
                        modifier = Modifier.weight(1f).heightIn(min = 52.dp),
                        enabled = !busy,
                    ) { Text("Send back") }
                    Button(
                        onClick = { verdict = "approve" },
                        modifier = Modifier.weight(1.3f).heightIn(min = 52.dp),
                        enabled = !busy,
                    ) { Text("Approve") }
                }
            }
        }
    }

    adjusting?.let { e ->
        var amount by remember { mutableStateOf(Money.toInput(e.approvedAmount ?: e.amountInr)) }
        var reason by remember { mutableStateOf(e.adjustmentReason ?: "") }
        // p is null whenever the text does not parse as rupees. That disables Save and marks the
        // field as an error, which is why p!! below cannot be null.
        val p = Money.parseRupees(amount)
        AlertDialog(
            onDismissRequest = { adjusting = null },
            confirmButton = {
                TextButton(
                    enabled = p != null,
                    onClick = {
                        scope.launch {
                            x.repo.call { adjustEntry(id, e.id, p!!, reason) }
                            // The dialog closes only after adjustEntry returns. The report is then
                            // reloaded so the new approved amount shows.
                            adjusting = null
                            snackbar.showLabel("Adjustment saved.")
                            data.reload()
                        }
                    },
                ) { Text("Save") }
            },
            dismissButton = {
                TextButton(onClick = { adjusting = null }) { Text("Cancel") }
            },
            title = { Text("Adjust " + (e.merchant ?: e.typeName ?: "expense")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = amount,
                        onValueChange = { amount = it },
                        label = { Text("Approved amount") },
                        isError = p == null,
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = reason,
                        onValueChange = { reason = it },
                        label = { Text("Reason") },
                    )
                }
            },
        )
    }

    // Only "approve", "send-back" and "reject" are ever set. The two `when`s below fall back
    // differently: the title treats any other value as a rejection, while the snackbar treats it
    // as a send-back.
    verdict?.let { v ->
        DecisionDialog(
            v,
            when (v) {
                "approve" -> "Approve for payment?"
                "send-back" -> "Send back to the employee?"
                else -> "Reject this report?"
            },
            { verdict = null },
        ) { comment ->
            scope.launch {
                // Setting busy disables all three decision buttons while the request runs, so a
                // second decision cannot be started.
                busy = true
                x.repo.call(financeProcessSuspend(id, v, comment))
                verdict = null
                busy = false
                snackbar.showLabel(
                    when (v) {
                        "approve" -> "Approved for payment."
                        "reject" -> "Report rejected."
                        else -> "Sent back for fixes."
                    },
                )
                data.reload()
            }
        }
    }
}

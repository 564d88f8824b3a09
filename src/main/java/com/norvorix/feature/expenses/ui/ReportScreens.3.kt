package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.norvorix.core.ui.common.LoadView
import com.norvorix.core.ui.common.LocalSnackbar
import com.norvorix.feature.expenses.data.Blocker
import com.norvorix.feature.expenses.data.EntryRow
import kotlinx.coroutines.launch

// Ids prefixed with "local:" open the local report screen instead.
@Composable
fun ReportScreen(nav: NavHostController, id: String) {
    if (id.startsWith("local:")) { LocalReportScreen(nav, id); return }
    val x = expenseModule()
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current
    // The queued op count is a key, so the report reloads whenever the offline queue changes.
    val queue by x.queue.value.collectAsState()
    val data = rememberX("x-report", id, queue.ops.size) { repo.call { reportDetail(id) } }
    var adding by remember { mutableStateOf(false) }
    var submitting by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var blockers by remember { mutableStateOf<List<Blocker>?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    // d stays null until the detail loads, and the action surface and the add and submit dialogs
    // all wait for it.
    val d = data.data
    Column(Modifier.fillMaxSize()) {
        // The list takes the remaining height so the action surface below keeps its own size at
        // the bottom.
        data.LoadView(Modifier.weight(1f)) { detail ->
            reportBody(detail, Viewer.CLAIMANT, queued = x.queue.pendingFor(id),
                onEntryTap = if (detail.report.editable) { e -> nav.navigate(entryRoute(id, e)) } else null,
                onReceiptTap = { rc -> nav.navigate(XRoutes.receipt(rc.id, false)) })
            if (detail.report.editable) {
                item {
                    // Report-level escape hatches; entry editing lives on each row.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        TextButton(onClick = { nav.navigate(XRoutes.reportEdit(id)) }) { Text("Edit details") }
                        // Delete is offered only for drafts, even when the report is otherwise
                        // editable.
                        if (detail.report.status == "draft") TextButton(onClick = { confirmDelete = true }) { Text("Delete draft") }
                    }
                }
            }
        }
        if (d != null) {
            Surface(tonalElevation = 3.dp) {
                reportSurfaceContent(
                    d, scope, snackbar, x, id, data, busy = busy,
                    onSubmit = { submitting = true },
                    onAddExpense = { adding = true },
                )
            }
        }
    }

    if (adding && d != null) {
        AddExpenseDialog(
            onDismiss = { adding = false },
            onAdded = { entryId ->
                adding = false
                nav.navigate(entryRoute(id, EntryRow(id = entryId, typeRef = 0)))
            },
        )
    }

    // The submit lambda clears submitting before the repository call, so the dialog closes whether
    // the report is submitted or blocked. A Blocked result yields null instead of a status string
    // and opens the blockers dialog.
    if (submitting && d != null) {
        SubmitDialog(
            queueStatus = d, busy = busy, onDismiss = { submitting = false },
            onConfirm = { onBehalfOfRef, submitAction ->
                submitReport(scope, x, snackbar, data, { busy = it }, id, submit = {
                    key -> submitting = false
                    when (val r = x.repo.submitReport(id, onBehalfOfRef, key)) {
                        SubmitResult.Submitted -> "submitted"
                        is SubmitResult.Blocked -> { blockers = r.blockers; null }
                    }
                }, release = { x.repo.releaseReport(id); "released" }, action = submitAction)
            })
    }

    // Each blocker is prefixed with its entry's merchant, or else its type name. There is no
    // prefix when no loaded entry matches the entryId or the detail is not loaded.
    blockers?.let { bs ->
        AlertDialog(onDismissRequest = { blockers = null },
            confirmButton = { TextButton(onClick = { blockers = null }) { Text("OK") } },
            icon = { Icon(Icons.Default.Warning, contentDescription = null) },
            title = { Text("Can't submit yet") },
            text = { Column(verticalArrangement = Arrangement.spacedBy(6.dp)) { bs.forEach { b -> val who = d?.entries?.firstOrNull { it.id == b.entryId }?.let { "${it.merchant ?: it.typeName ?: ""}: " } ?: ""; Text("• $who${b.message}") } } })
    }

    if (confirmDelete) {
        AlertDialog(onDismissRequest = { confirmDelete = false },
            confirmButton = { TextButton(onClick = {
                scope.launch {
                    // confirmDelete is not reset here. On Ok the screen is popped, and on Err the
                    // dialog stays open showing the message.
                    when (val r = x.repo.deleteReport(id)) {
                        is Ok -> { snackbar.show("Deleted."); nav.popBackStack() }
                        is Err -> snackbar.show(r.message)
                    }
                }
            }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } },
            title = { Text("Delete report?") }, text = { Text("This draft report will be deleted.") })
    }
}

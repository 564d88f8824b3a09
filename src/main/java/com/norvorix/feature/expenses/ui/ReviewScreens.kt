/*
 * Builds the expense review screens for finance staff and approvers: a finance queue with status
 * tabs, a manager approval inbox, and detail screens where a report or travel request gets a
 * decision. Each screen loads its data through rememberX, keyed on its inputs, and calls reload()
 * on that state after an action so the lists and counts catch up. A decision always runs in the
 * same order: a button stores a verdict key ("approve", "send-back" or "reject"), a DecisionDialog
 * asks for confirmation and a comment, and the verdict is cleared before the request is launched.
 * Dialog, busy and selection flags live in remembered MutableState objects that are passed to
 * small helper functions, so the helpers can open or close dialogs without owning the state.
 * decideOrQueue sends a decision directly, and when the failure is an offline error it stores the
 * decision as a queued ExpenseOp.
 */
package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.norvorix.core.Money
import com.norvorix.core.ui.common.AppCard
import com.norvorix.core.ui.common.Empty
import com.norvorix.core.ui.common.Faint
import com.norvorix.core.ui.common.LoadState
import com.norvorix.core.ui.common.LoadView
import com.norvorix.core.ui.common.LocalSnackbar
import com.norvorix.core.ui.common.Segmented
import com.norvorix.core.ui.common.act
import com.norvorix.feature.expenses.ExpenseModule
import com.norvorix.feature.expenses.data.AdjustInput
import com.norvorix.feature.expenses.data.EntryRow
import com.norvorix.feature.expenses.data.ExpenseAccess
import com.norvorix.feature.expenses.data.PostingView
import com.norvorix.feature.expenses.data.ReportDetail
import com.norvorix.feature.expenses.data.ReportRow
import com.norvorix.feature.expenses.data.ReportStatus
import com.norvorix.feature.expenses.data.TravelInboxRow
import com.norvorix.feature.expenses.local.ExpenseOp
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Finance tabs: key, label, and the comma-separated statuses used for the count and the list filter.
private val FINANCE_TABS = listOf(
    Triple("process", "To process", "approved,processing"),
    Triple("payment", "For payment", "approved_for_payment"),
    Triple("pending", "Pending approval", "submitted"),
    Triple("all", "All", ""),
    Triple("travel", "Trips & advances", ""),
)

// Finance review screen: status tabs with counts, search, report and travel lists,
// bulk approval bar and confirmation dialog.
@Composable
fun FinanceScreen(nav: NavHostController) {
    // The module supplies access rights, the repository and the coroutine work for everything
    // below.
    val module = expenseModule()
    val access by module.access.collectAsState()
    // A null access value counts as no processing right, so until access loads the screen shows
    // the read-only note and no checkboxes or bulk bar.
    val canProcess = access?.financeCanProcess == true
    val scope = rememberCoroutineScope()
    val snack = LocalSnackbar.current

    // The selected tab key always comes from FINANCE_TABS, so the first lookup below always finds
    // a match.
    var tab by remember { mutableStateOf("process") }
    // q is what the user is typing and search is the committed query; only search feeds the list
    // key, so the list reloads when the search icon is pressed, not on each keystroke.
    var q by remember { mutableStateOf("") }
    var search by remember { mutableStateOf("") }

    // Counts reload only when the tab changes; a failed count call shows the chips without numbers
    // instead of failing the screen.
    val counts = rememberX("x-fin-counts", tab) { runCatching { CountsRepoCall(this)() }.getOrDefault(emptyMap()) }

    // The third element of the tab's triple is sent as the status filter, so "For payment"
    // requests "approved_for_payment".
    val status = FINANCE_TABS.first { it.first == tab }.third
    // Keyed on both tab and search, so changing either one starts a fresh load; the travel tab
    // skips the report call and gets an empty list.
    val listState = rememberX("x-fin-list", tab, search) {
        if (tab == "travel") emptyList()
        else repo.call { financeReports(status, search) }
    }
    // The travel queue is fetched only while the travel tab is open; other tabs get an empty list
    // with no network call.
    val travel = rememberX("x-fin-travel", tab) {
        if (tab == "travel") repo.call { financeTravelQueue() } else emptyList()
    }

    // Holds whole ReportRow objects picked for bulk payment approval; it is cleared whenever a tab
    // chip is tapped so a selection never carries across tabs.
    val picked = remember { mutableStateListOf<ReportRow>() }
    var confirmBulk by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Until the counts load, an empty map makes each count zero.
            val c = counts.data ?: emptyMap()
            FINANCE_TABS.forEach { (k, l, s) ->
                val count = if (s.isBlank()) null else s.split(',').sumOf { c[it] ?: 0 }
                FilterChip(selected = tab == k, onClick = { tab = k; picked.clear() },
                    label = { Text(if (count != null) "$l ($count)" else l) })
            }
        }
        // The search field is hidden on the travel tab because the travel queue takes no query.
        if (tab != "travel") {
            OutlinedTextField(q, { q = it }, singleLine = true,
                trailingIcon = { IconButton(onClick = { search = q.trim() }) { Icon(Icons.Filled.Search, "Search") } },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), placeholder = { Text("Search by reference") })
        }
        // Only text is shown here; the actual lock is that checkboxes, bulk approval and travel
        // decision buttons all check canProcess.
        if (!canProcess) Text("Read-only: you can view expenses but not process them.",
            style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))

        if (tab == "travel") {
            LoadView(travel, modifier = Modifier.weight(1f)) { rows ->
                if (rows.isEmpty()) item { Text("No trips or advances", Modifier.padding(16.dp)) }
                // The key joins type and id so a trip and an advance that share an id still get
                // separate list items.
                items(rows, key = { it.type + it.id }) { t ->
                    Column(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                        // The row's verdict and comment go to travelDecisionSubmit together with
                        // the travel state, so the queue can be refreshed after the decision.
                        FinanceTravelRow(t, canProcess) { v, c -> travelDecisionSubmit(scope, snack, module, travel, t, v, c) }
                    }
                }
            }
        } else {
            LoadView(listState, modifier = Modifier.weight(1f)) { rows ->
                if (rows.isEmpty()) item { Text("No expenses", Modifier.padding(16.dp)) }
                items(rows, key = { it.id }) { r ->
                    ElevatedCard(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).clickable { nav.navigate(XRoutes.financeReport(r.id)) }) {
                        Column(Modifier.padding(12.dp)) {
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                // Checkboxes appear only on the "For payment" tab and only for
                                // users who can process, so picked can only fill there.
                                if (tab == "payment" && canProcess) Checkbox(checked = r in picked, onCheckedChange = { ch -> if (ch) picked.add(r) else picked.remove(r) })
                                Column(Modifier.weight(1f)) {
                                    Text(r.name, fontWeight = FontWeight.SemiBold)
                                    Text(r.number + " · " + rupees(r.totalClaimed), style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                    // The submission time is cut to its first ten characters; a
                                    // report with no submittedAt shows just the employee name.
                                    Text(r.employeeName + (r.submittedAt?.let { " · ${it.take(10)}" } ?: ""), style = MaterialTheme.typography.labelSmall)
                                }
                                Text(r.status, style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                }
            }
        }
        // The bar appears as soon as one report is picked and sits below the list, outside the
        // scrolling area.
        if (picked.isNotEmpty()) {
            Surface(tonalElevation = 3.dp) {
                Button(onClick = { confirmBulk = true }, modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(12.dp).heightIn(min = 52.dp)) {
                    Text("Approve ${picked.size} for payment")
                }
            }
        }
    }
    // Confirming runs the bulk call in the screen's scope, so it keeps running after the dialog
    // closes.
    if (confirmBulk) AlertDialog(onDismissRequest = { confirmBulk = false }, confirmButton = {
        TextButton(onClick = {
            scope.launch {
                // A failed bulk call is caught and counted as 0, and then the same message, clear
                // and reload steps run as on success.
                val n = runCatching { module.repo.call { bulkApprovePayment(picked.map { it.id }) }.approved }.getOrDefault(0)
                // Both the list and the counts reload, since approved reports leave the payment
                // status and the chip numbers change.
                snack.showSnackbar("Approved $n for payment"); picked.clear(); confirmBulk = false; listState.reload(); counts.reload()
            }
        }) { Text("Approve") }
    }, dismissButton = { TextButton(onClick = { confirmBulk = false }) { Text("Cancel") } },
        title = { Text("Approve ${picked.size} for payment?") }, text = { Text("The finance team will then pay these reports.") })
}

/** Manager approval inbox — segmented inbox of expense reports (with bulk approve) +
 *  travel requests/advances. */
@Composable fun ApprovalsScreen(nav: NavHostController) {
  // x provides the repository used for the bulk approval below.
  val x = expenseModule()
  val scope = rememberCoroutineScope()
  val snackbar = LocalSnackbar.current
  // The segment choice is kept outside the loaded data, so a reload keeps the same segment open.
  val tab = remember { mutableStateOf("reports") }
  // Loaded once under a fixed key; only the bulk approval's reload() fetches it again.
  val data = rememberX("x-approvals") {
    // travel items are optional: a failure there still shows the reports
    Inbox(repo.call(InboxBackendCall()),
      runCatching { repo.call(TravelInboxBackendCall()) }.getOrElse { emptyList() })
  }
  val picked = remember { mutableStateListOf<String>() }        // multi-select report ids (bulk approve)
  val bulk = remember { mutableStateOf(false) }
  // The list takes the remaining height, so the bulk bar below stays fixed at the bottom.
  Column(Modifier.fillMaxSize()) {
    LoadView(data, Modifier.weight(1f)) { inbox ->
      item { Segmented(listOf("reports" to "Reports (${inbox.reports.size})",
        "travel" to "Trips & advances (${inbox.travel.size})"), tab.value, { tab.value = it; picked.clear() }) }
      if (tab.value == "reports") {
        if (inbox.reports.isEmpty()) item { Empty("No reports waiting for your approval.") }
        // Rows are keyed by reportId, which is also the value stored in picked.
        items(inbox.reports, key = { it.reportId }) { r ->
          val on = r.reportId in picked
          // The click handler is remembered per row, so it is rebuilt only when that row's data
          // changes; picked rows get the secondary container colour.
          Row(Modifier.fillMaxWidth()
              .clickable(onClick = remember(r) { ApprovalRowOpen(nav, r) })
              .background(if (on) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface)
              .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
              // A report with a blank number is shown simply as "Report".
              Text(r.number.ifBlank { "Report" }, fontWeight = FontWeight.SemiBold)
              // Blank name or employee parts are dropped, so no stray separator appears.
              Text(listOf(r.name, r.employeeName).filter { it.isNotBlank() }.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
            }
            Column(horizontalAlignment = Alignment.End) { ApprovalRowTrailing(r) }
            ApprovalRowCheckbox(picked, r)
          }
        }
      } else {
        if (inbox.travel.isEmpty()) item { Empty("No travel requests or advances waiting.") }
        // Each travel row opens the approval screen for its own type and id; the key joins both so
        // ids from the two kinds cannot clash.
        items(inbox.travel, key = { it.type + it.id }) { t ->
          ListRow("${if (t.type == "advance") "Advance" else "Travel request"} — ${t.number}",
            secondary = listOf(t.employeeName, t.name, rupees(t.amount)).filter { it.isNotBlank() }.joinToString(" · "),
            trailing = { Chip(t.step, ChipTone.Info) },
            onClick = { nav.navigate(XRoutes.approvalTravel(t.type, t.id)) })
        }
      }
    }
    if (picked.isNotEmpty()) {                         // sticky bulk action bar
      Surface(tonalElevation = 3.dp) {
        Button(onClick = { bulk.value = true }, modifier = Modifier.fillMaxWidth().navigationBarsPadding()
          .padding(12.dp).heightIn(min = 52.dp)) {
          // Pluralised by count, e.g. 1 gives "Approve 1 report" and 3 gives "Approve 3 reports".
          Text("Approve ${picked.size} report${if (picked.size == 1) "" else "s"}")
        }
      }
    }
  }
  if (bulk.value) {
    // The same comment from the dialog goes with every picked report in one bulk call.
    DecisionDialog("approve", "Approve ${picked.size} reports?", onDismiss = { bulk.value = false },
      onConfirm = { comment ->
        bulk.value = false
        scope.act(snackbar, "Approved") {
          // picked is copied into a plain list, so later changes to the selection do not change
          // the ids already sent.
          x.repo.call { bulkApprove(picked.toList(), comment) }
          // Success clears the picks before reloading, so no approved id stays selected; on
          // failure the picks are kept, so a retry needs no reselection.
          picked.clear(); data.reload()
        }
      })
  }
}

/** Sends the decision; when offline, queues it for later and returns false. */
internal suspend fun decideOrQueue(x: ExpenseModule, subjectType: String, id: String, verdict: String, comment: String?, label: String): Boolean {
    // A subjectType of "report" goes to decide; any other value, such as a travel type, goes to
    // decideTravel with that type passed through.
    return try {
        if (subjectType == "report") x.repo.call { decide(id, verdict, comment) }
        else x.repo.call { decideTravel(subjectType, id, verdict, comment) }
        // true means the server has taken the decision now, and callers use it to pick the online
        // message from verdictDone.
        true
    } catch (t: Throwable) {
        // Only errors that isOffline accepts are queued; every other failure goes back to the
        // caller unchanged.
        if (!isOffline(t)) throw t
        // Each queued op gets a fresh UUID and the current time, tagged "decide" with the company
        // id from settings, so two queued decisions on the same subject are kept as separate
        // entries.
        x.enqueue(
            ExpenseOp(UUID.randomUUID().toString(), "decide", Instant.now().toString(), x.core.settings.companyId,
                label, subjectType = subjectType, subjectId = id, verdict = verdict, comment = comment)
        )
        false
    }
}

// The decision bar at the foot of a review screen, with its reject, send-back and
// approve buttons; each button reports its decision key through onDecide.
@Composable
fun DecisionBar(onDecide: (String) -> Unit, enabled: Boolean = true) {
  // The three keys sent here are the same ones the dialogs and verdictDone switch on.
  Row(Modifier.fillMaxWidth().navigationBarsPadding().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    // Reject has no weight and takes only its own width; Send back and Approve share the remaining
    // width equally.
    OutlinedButton(onClick = { onDecide("reject") }, modifier = Modifier.heightIn(min = 52.dp), enabled = enabled) { Text("Reject") }
    OutlinedButton(onClick = { onDecide("send-back") }, modifier = Modifier.weight(1f).heightIn(min = 52.dp), enabled = enabled) { Text("Send back") }
    Button(onClick = { onDecide("approve") }, modifier = Modifier.weight(1f).heightIn(min = 52.dp), enabled = enabled) { Text("Approve") }
  }
}

/** What to say after the user acts. A queued (offline) decision isn't sent yet — it sends
 *  when we're back online. */
internal fun verdictDone(verdict: String, online: Boolean): String = when {
  // The online flag is checked first, so any verdict made offline gets the queued message, e.g.
  // ("approve", false) gives the offline text.
  !online -> "Offline: your decision is saved and will be sent"
  verdict == "approve" -> "Approved"
  // Any key that is not "approve" or "send-back" falls through to "Rejected".
  verdict == "send-back" -> "Sent back to the employee"
  else -> "Rejected"
}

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
    // Loaded by report id; loadApprovalReport gets the call's receiver as its first argument.
    val state = rememberX("x-approval", id) { repo.call { loadApprovalReport(this, id) } }
    val verdict = remember { mutableStateOf<String?>(null) }
    // The state object is kept alongside the read value so submitApprovalReport can switch busy on
    // and off.
    val busyState = remember { mutableStateOf(false) }; val busy by busyState
    Column(Modifier.fillMaxSize()) {
        // Receipts open read-only, since false is passed where the finance screen passes true.
        LoadView(state, Modifier.weight(1f)) { d ->
            reportBody(d, Viewer.APPROVER, onReceipt = { nav.navigate(XRoutes.receipt(it.id, false)) })
        }
        val d = state.data
        // Decision bar shows only when the report is submitted and awaiting a decision.
        if (d != null && d.report.status == ReportStatus.SUBMITTED) {
            // While a submission is busy the bar is disabled, so the user cannot start a second
            // decision.
            DecisionBar(onDecide = { verdict.value = it }, enabled = !busy)
        }
    }
    // A non-null verdict means a dialog is open; any key other than approve or send-back gets the
    // reject title.
    verdict.value?.let { v ->
        val title = when (v) {
            "approve" -> "Approve this report?"
            "send-back" -> "Send back for changes?"
            else -> "Reject this report?"
        }
        // Confirming clears the verdict first, so the dialog closes before the submission runs;
        // busy stays true for the whole submitApprovalReport call.
        DecisionDialog(
            verdict = v,
            title = title,
            onDismiss = { verdict.value = null },
            onConfirm = { comment ->
                verdict.value = null
                scope.launch { submitApprovalReport(x, id, v, comment, state, nav, snack, busyState) }
            },
        )
    }
}

// Loads a travel or cash advance approval, shows its trip and advance details,
// offers a decision bar while the request is submitted, and opens a dialog to
// confirm the chosen verdict.
@Composable
fun ApprovalTravelScreen(nav: NavHostController, type: String, id: String) {
    val module = expenseModule()
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current
    // Keyed on both type and id, since the same id can belong to a travel request or to an
    // advance.
    val data = rememberX("x-approval-travel", type, id) { repo.call { loadApprovalTravel(this, type, id) } }
    var verdict by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize()) {
        // A loaded result may hold a trip, an advance or both, and each one that is present is
        // drawn.
        LoadView(data, Modifier.weight(1f)) { d ->
            d.travel?.let { tripBody(it) }
            d.advance?.let { advanceBody(it) }
        }
        // The trip's request status is used when there is a trip, and the advance status
        // otherwise; while loading the status is null and no bar appears.
        val status = data.data?.let { d -> d.travel?.request?.status ?: d.advance?.advance?.status }
        // This bar passes no enabled flag, so it stays active while a decision is being sent.
        if (status == "submitted") DecisionBar({ verdict = it })
    }
    verdict?.let { v ->
        val what = v.replace('-', ' ')
        val context = (if (type == "travel") "Travel request: " else "Cash advance: ") + what
        DecisionDialog(v, context,
            onDismiss = { verdict = null },
            onConfirm = { comment ->
                verdict = null
                scope.act(snackbar) {
                    // The verdict and comment go with the type and id, and the snackbar is passed
                    // in so the submission can show its own messages.
                    submitApprovalTravel(module, type, id, v, comment, nav, snackbar)
                }
            })
    }
}

/**
 * Each travel row in the finance queue keeps its own pending verdict, so a dialog opened on one
 * row never touches another; the body's buttons write into the same state that this row watches.
 */
@Composable
private fun FinanceTravelRow(
    t: TravelInboxRow,
    canProcess: Boolean,
    onDecide: (String, String?) -> Unit,
) {
    // The state object goes to the body, whose buttons write the verdict; the delegated verdict
    // here only reads and clears it.
    val verdictState = remember { mutableStateOf<String?>(null) }; var verdict by verdictState
    // The dialog sits outside the card and is shown while the row's verdict is set, titled with
    // the row's number and the verdict with spaces, e.g. "number: send back".
    AppCard { FinanceTravelRowBody(t, canProcess, verdictState) }
    verdict?.let { v ->
        DecisionDialog(v, "${t.number}: ${v.replace('-', ' ')}", onDismiss = { verdict = null }) { c ->
            decideAndReset(onDecide, v, verdictState, c)
        }
    }
}

// Body of a travel or advance row in the review list: its title, its summary lines,
// and the decision buttons shown when the row can still be processed.
@Composable
private fun ColumnScope.FinanceTravelRowBody(
    t: TravelInboxRow,
    canProcess: Boolean,
    verdict: MutableState<String?>,
) {
    Text(t.name, style = MaterialTheme.typography.titleSmall)
    // listOfNotNull drops a null route; the kind label is "Trip" for type "travel" and "Advance"
    // for any other type.
    Faint(listOfNotNull(if (t.type == "travel") "Trip" else "Advance", t.number, "${t.employeeName} (${t.employeeCode})", t.route).joinToString(" · "))
    // Trips show their estimate and every other type shows its amount, both in bold.
    KeyValue(if (t.type == "travel") "Estimate" else "Amount", rupees(t.amount), bold = true)
    // The requested advance line shows only on trips and only when the advance is above zero, so a
    // null or zero advance adds nothing.
    t.advance?.let { if (t.type == "travel" && it > 0) KeyValue("Advance asked", rupees(it)) }
    // Without processing rights the row is view-only and no verdict can be set, so its dialog
    // never opens.
    if (canProcess) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = { verdict.value = "reject" }) { Text("Reject") }
            TextButton(onClick = { verdict.value = "send-back" }) { Text("Send back") }
            Button(onClick = { verdict.value = "approve" }) { Text("Approve") }
        }
    }
}

// Clears the pending verdict, then hands the chosen action and the remarks to the caller.
private fun decideAndReset(
    onDecide: (String, String?) -> Unit,
    action: String,
    verdict: MutableState<String?>,
    remarks: String?,
) {
    // The verdict is cleared first, so the dialog is gone before the caller's submission starts.
    verdict.value = null
    onDecide(action, remarks)
}

/**
 * Finance detail screen for one report: it loads the report and its postings, lets finance adjust
 * approved amounts on entries or their itemisations, and sends a final decision while the report
 * status is in ReportStatus.PROCESSABLE.
 */
@Composable
fun FinanceReportScreen(nav: NavHostController, id: String) {
    val x = expenseModule()
    val access by x.access.collectAsState()
    val canProcess = access?.financeCanProcess == true
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current
    // Postings are optional: a failure there still shows the report with an empty list.
    val data = rememberX("x-fin-report", id) {
        // A failure loading the report itself fails the whole load, unlike the postings call
        // below.
        val detail = repo.call { financeReportLoad(id) }
        detail to runCatching { repo.call { postingsLoad(id) } }.getOrDefault(emptyList())
    }
    // A non-null row opens the adjust dialog for that entry or itemisation.
    val adjustingState = remember { mutableStateOf<EntryRow?>(null) }; val adjusting by adjustingState
    val verdictState = remember { mutableStateOf<String?>(null) }; var verdict by verdictState
    val busyState = remember { mutableStateOf(false) }; val busy by busyState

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
                            // An entry with no itemisations is adjusted as a whole.
                            TextButton(onClick = { adjustWithEntry(e, adjustingState) }) { Text("Adjust") }
                        } else {
                            // An entry with itemisations gets one Adjust button per itemisation
                            // instead of one for the entry, labelled with its description or, when
                            // that is null, its type name.
                            for (c in e.itemisations) {
                                TextButton(onClick = { adjustWithCorrection(c, adjustingState) }) {
                                    Text("Adjust \u201c${c.description ?: c.typeName}\u201d")
                                }
                            }
                        }
                    }
                } else {
                    // A null entryActions tells reportBody to draw no actions for any entry.
                    null
                },
            )
        }
        // The bar reads the report from the pair's first element and stays hidden until data has
        // loaded.
        val d = data.data?.first
        if (d != null && canProcess && d.report.status in ReportStatus.PROCESSABLE) {
            Surface(tonalElevation = 3.dp) {
                Row(
                    Modifier.fillMaxWidth().navigationBarsPadding().padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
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
                    // With weights 1 and 1.3, Approve gets 1.3/2.3 of the width left after Reject,
                    // about 57 percent, against about 43 percent for Send back.
                    Button(
                        onClick = { verdict = "approve" },
                        modifier = Modifier.weight(1.3f).heightIn(min = 52.dp),
                        enabled = !busy,
                    ) { Text("Approve") }
                }
            }
        }
    }

    // The amount field is prefilled from the approved amount when one exists, and from the claimed
    // amount otherwise.
    adjusting?.let { e ->
        val amount = remember { mutableStateOf(Money.toInput(e.approvedAmount ?: e.amountInr)) }
        // The reason starts from any earlier adjustment reason, or empty.
        val reason = remember { mutableStateOf(e.adjustmentReason ?: "") }
        // p is null whenever the text does not parse as rupees, which keeps Adjust disabled.
        val p = Money.parseRupees(amount.value)
        // Dismissing or cancelling only clears the adjusting row; nothing is saved.
        AlertDialog(
            onDismissRequest = { writeAdjusting(adjustingState, null) },
            confirmButton = { submitButton(p, e, scope, snackbar, x, id, data, reason, adjustingState) },
            dismissButton = {
                TextButton(onClick = { writeAdjusting(adjustingState, null) }) { Text("Cancel") }
            },
            title = { Text("Adjust " + (e.merchant ?: e.typeName ?: "expense")) },
            text = { approvedAmountField(e, p, amount, reason) },
        )
    }

    // The approve title says "for payment" because the finance approval moves the report toward
    // payment, not just past the manager step.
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
            // Busy disables all three decision buttons while the request runs, so a second
            // decision cannot be started.
            onVerdictDecided(scope, verdictState, v, x, snackbar, data, busyState, id, comment)
        }
    }
}

private fun readAccess(access: State<ExpenseAccess>) = access.value

private fun readAdjusting(adjusting: MutableState<EntryRow?>) = adjusting.value

/**
 * Writing null closes the adjust dialog and writing a row opens it for that row.
 */
private fun writeAdjusting(adjusting: MutableState<EntryRow?>, row: EntryRow?) {
    adjusting.value = row
}

private fun readVerdict(verdict: MutableState<String?>) = verdict.value

private fun writeVerdict(verdict: MutableState<String?>, value: String?) {
    verdict.value = value
}

internal fun writeBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

private fun readBusy(busy: MutableState<Boolean>) = busy.value

/**
 * The whole entry is the target, so the adjustment is sent with the entry's own id.
 */
private fun adjustWithEntry(e: EntryRow, adjusting: MutableState<EntryRow?>) {
    writeAdjusting(adjusting, e)
}

/**
 * An itemisation is itself an EntryRow, so it opens the same dialog and is adjusted under its own
 * id.
 */
private fun adjustWithCorrection(c: EntryRow, adjusting: MutableState<EntryRow?>) {
    writeAdjusting(adjusting, c)
}

@Composable
private fun approvedAmountField(
    e: EntryRow,
    p: Long?,
    amount: MutableState<String>,
    reason: MutableState<String>
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The claim shown here is the limit for the new amount; e.g. claimed 1,000 and approved
        // 800 leaves 200 non-reimbursable.
        Faint("Claimed ${rupees(e.amountInr)}. The rest becomes non-reimbursable.")
        AmountField(
            label = "Approved amount",
            value = amount.value,
            onValueChange = { amount.value = it },
            supportingText = when {
                // The warning shows only for a parsed amount above the claim; text that does not
                // parse shows no message, though Adjust stays disabled.
                p != null && p > e.amountInr -> "Cannot exceed the claimed amount"
                else -> null
            }
        )
        // Only the first 500 characters of any edit are kept, so pasted text is cut there too.
        OutlinedTextField(
            value = reason.value,
            // Reason is capped at 500 characters.
            onValueChange = { reason.value = it.take(500) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Reason") }
        )
    }
}

@Composable
private fun submitButton(
    p: Long?,
    e: EntryRow,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    x: ExpenseModule,
    id: String,
    data: LoadState<Pair<ReportDetail, List<PostingView>>>,
    reason: MutableState<String>,
    adjusting: MutableState<EntryRow?>
) {
    // Adjust needs a parsed amount no higher than the claim and a non-blank reason; an amount
    // equal to the claim is allowed, e.g. claim 500 with 500 entered and a reason is accepted.
    TextButton(
        onClick = {
            submitAdjustment(scope, snackbar, adjusting, x, data, id, e, p, reason)
        },
        enabled = p != null && p <= e.amountInr && reason.value.isNotBlank()
    ) { Text("Adjust") }
}

private fun submitAdjustment(
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    adjusting: MutableState<EntryRow?>,
    x: ExpenseModule,
    data: LoadState<Pair<ReportDetail, List<PostingView>>>,
    id: String,
    e: EntryRow,
    p: Long?,
    reason: MutableState<String>
) {
    // The dialog closes before the request runs, so a failure reported through the snackbar leaves
    // the dialog closed.
    adjusting.value = null
    // act reports through the snackbar and shows "Adjusted" on success.
    scope.act(snackbar, "Adjusted") {
        adjustedSubmitAction(x, data, id, e, p, reason)
    }
}

private fun onVerdictDecided(
    scope: CoroutineScope,
    verdict: MutableState<String?>,
    v: String,
    x: ExpenseModule,
    snackbar: SnackbarHostState,
    data: LoadState<Pair<ReportDetail, List<PostingView>>>,
    busy: MutableState<Boolean>,
    id: String,
    comment: String?
) {
    // The verdict is cleared before launching, so the dialog closes at once.
    verdict.value = null
    // Uses a plain launch rather than act; snackbar and busy are passed in so financeVerdictAction
    // handles its own messages and busy flag.
    scope.launch {
        // Runs in the screen's scope, so the decision keeps going after the dialog is gone.
        financeVerdictAction(v, x, snackbar, data, busy, id, comment)
    }
}

/** Saves the approved amount and reason for [e], then reloads the report. */
private suspend fun adjustedSubmitAction(
    x: ExpenseModule,
    data: LoadState<Pair<ReportDetail, List<PostingView>>>,
    id: String,
    e: EntryRow,
    p: Long?,
    reason: MutableState<String>,
) {
    // The reason is trimmed before sending; a null p leaves the call lambda before adjust runs,
    // though the Adjust button is only enabled when p is non-null.
    x.repo.call { adjust(id, AdjustInput(e.id, p ?: return@call, reason.value.trim())) }
    // The reload runs the whole loader again, so the report and its postings both show the new
    // approved amount.
    data.reload()
}

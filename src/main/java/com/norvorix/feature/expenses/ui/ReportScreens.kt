/*
 * Compose screens for expense reports: a list that merges loaded reports with reports still queued
 * offline, a create/edit form, a detail screen with its bottom action bar and dialogs, a screen
 * for reports that exist only in the local queue, and a report picker. Loaded data comes from
 * rememberX blocks that call repo, and queue state comes from collecting x.queue.value, so queue
 * changes recompose the screens that read it. Ids that start with ExpenseOp.LOCAL are sent to
 * LocalReportScreen, which redirects to the server report once the queue's idMap holds a mapping
 * for the client id. Saves, submits, recalls and deletes run as coroutines on a remembered scope
 * and report back by writing into MutableState holders passed to them.
 */
package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.DocumentScanner
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.norvorix.core.ui.common.AppCard
import com.norvorix.core.ui.common.BusyButton
import com.norvorix.core.ui.common.Callout
import com.norvorix.core.ui.common.DateField
import com.norvorix.core.ui.common.Faint
import com.norvorix.core.ui.common.LoadState
import com.norvorix.core.ui.common.Empty
import com.norvorix.core.ui.common.LoadView
import com.norvorix.core.ui.common.LocalSnackbar
import com.norvorix.core.ui.common.Tone
import com.norvorix.core.ui.common.act
import com.norvorix.feature.expenses.ExpenseModule
import com.norvorix.feature.expenses.data.Blocker
import com.norvorix.feature.expenses.data.EntryRow
import com.norvorix.feature.expenses.data.ReportDetail
import com.norvorix.feature.expenses.data.ReportInput
import com.norvorix.feature.expenses.data.ReportRow
import com.norvorix.feature.expenses.data.ReportStatus
import com.norvorix.feature.expenses.local.ExpenseOp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Lists the saved reports and the reports still queued offline, with filter
// chips that narrow them and a button that opens a new report.
@Composable
fun ReportsScreen(nav: NavHostController) {
    val x = expenseModule()
    // Collected as Compose state, so adding or sending a queued op recomposes the list and the
    // offline rows below.
    val queue by x.queue.value.collectAsState()
    // Starts at "all", the one key whose chip label also shows a count; the choice is remembered
    // only while the screen stays in composition.
    var filter by remember { mutableStateOf("all") }
    // rememberX loads the rows with repo.call; LoadView below receives the resulting load state.
    val data = rememberX("x-reports") { repo.call(LoadReportsCall()) }
    Box(Modifier.fillMaxSize()) {
        // The lambda gets the loaded rows and adds items to a lazy list, as the item and items
        // calls inside show.
        LoadView(data) { rows ->
            item {
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each pair is a filter key and its label. Only the "all" chip adds a count,
                    // taken from every loaded row: with 12 rows its label ends in " (12)",
                    // whatever filter is selected, and queued reports are not counted.
                    REPORT_FILTERS.forEach { (k, l) ->
                        FilterChip(selected = filter == k, onClick = { filter = k }, label = { Text(if (k == "all") "$l (${rows.size})" else l) })
                    }
                }
            }
            // Queued create_report ops are listed ahead of the saved rows, and matchesFilter is
            // never applied to them, so every filter shows them.
            val offline = queue.ops.filter { it.type == "create_report" }
            for (op in offline) {
                item {
                    ReportListRow(
                        ReportRow(ExpenseOp.LOCAL + op.clientId, "", op.report?.name ?: "New report", startDate = op.report?.startDate, endDate = op.report?.endDate),
                        op.state == ExpenseOp.WAITING,
                    ) { nav.navigate(XRoutes.report(ExpenseOp.LOCAL + op.clientId)) }
                }
            }
            val shown = rows.filter { matchesFilter(it, filter) }
            // The empty message appears only when the filter leaves no saved rows and nothing is
            // queued, so queued reports still show without it.
            if (shown.isEmpty() && offline.isEmpty()) item { Empty("No reports in this view") }
            // Keying by id keeps each row's identity stable when the filter changes the list.
            items(shown, key = { it.id }) { r ->
                ReportListRow(r, false) { nav.navigate(XRoutes.report(r.id)) }
            }
            // The 72dp spacer lets the last row scroll clear of the floating button drawn over the
            // list.
            item { Spacer(Modifier.height(72.dp)) }
        }
        // Placed inside the Box after the list, so it sits above the list at the bottom end.
        ExtendedFloatingActionButton(
            text = { Text("New report") },
            icon = { Icon(Icons.Filled.Add, null) },
            onClick = { nav.navigate(XRoutes.REPORT_NEW) },
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
        )
    }
}

/**
 * Creates a report when id is null and edits the report with that id otherwise. Each field lives
 * in its own MutableState holder so that submitReport, which runs outside composition, can read
 * the values and write back the error and saving flags; onCreated is handed on to it unchanged.
 */
@Composable
fun ReportFormScreen(nav: NavHostController, id: String?, onCreated: ((String) -> Unit)? = null) {
    // The scope belongs to this composition, so a save launched in it is cancelled if the form
    // leaves the screen.
    val x = expenseModule(); val scope = rememberCoroutineScope(); val snackbar = LocalSnackbar.current
    // The report is loaded only in edit mode, with the id among the rememberX arguments; in create
    // mode existing stays null and the prefill effect does nothing.
    val existing = if (id != null) rememberX("x-report-edit", id) { repo.call(LoadReportCall(id)) } else null
    // The config supplies the cost centre list for the picker further down.
    val cfg = rememberX("x-config") { repo.call { config() } }
    // Each field keeps both the holder and a delegated var: the var drives the text field, the
    // holder is what submitReport receives.
    val nameState = remember { mutableStateOf("") }; var name by nameState
    val purposeState = remember { mutableStateOf("") }; var purpose by purposeState
    val startState = remember { mutableStateOf("") }; var start by startState
    val endState = remember { mutableStateOf("") }; var end by endState
    val ccState = remember { mutableStateOf("") }; var costCentreId by ccState
    val projectState = remember { mutableStateOf("") }; var project by projectState
    // Only read here; submitReport gets the holder as busyState and sets it while the save runs.
    val savingState = remember { mutableStateOf(false) }; val saving by savingState
    val errorState = remember { mutableStateOf<String?>(null) }; val error by errorState

    // Prefill the form once the report being edited has loaded.
    LaunchedEffect(existing?.data) {
        // Null optional values become "" because every field holds a non-null string. The effect
        // is keyed on the loaded data, so if that object changes the fields are overwritten,
        // including anything typed since.
        existing?.data?.report?.let { r ->
            name = r.name; purpose = r.purpose ?: ""; start = r.startDate ?: ""; end = r.endDate ?: ""
            costCentreId = r.costCentreId ?: ""; project = r.project ?: ""
        }
    }

    // imePadding keeps the focused field above the keyboard and verticalScroll lets the whole form
    // scroll on small screens.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // take(200) caps the name as it is typed: pasting 250 characters keeps the first 200.
        OutlinedTextField(name, { name = it.take(200) }, label = { Text("Report name") }, placeholder = { Text("e.g. Client visit") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // The purpose is capped at 1000 characters in the same way.
        OutlinedTextField(purpose, { purpose = it.take(1000) }, label = { Text("Purpose (optional)") }, minLines = 2, modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Dates are kept as strings, and an empty string means no date has been chosen.
            DateField("From", start, { start = it }, Modifier.weight(1f))
            // The start date becomes the lower bound of the To field only when one is set; a blank
            // start passes null, so no bound applies.
            DateField("To", end, { end = it }, Modifier.weight(1f), minIso = start.takeIf { it.isNotBlank() })
        }
        (cfg.data?.costCentres ?: emptyList()).takeIf { it.isNotEmpty() }?.let { ccs ->
            val opts = listOf("" to "My default") + ccs.map { it.id to it.name }
            // The blank option "My default" picks no cost centre. The picker only appears when the
            // config lists at least one cost centre.
            Picker("Cost centre (optional)", opts, costCentreId, { costCentreId = it })
        }
        // The project code is capped at 100 characters.
        OutlinedTextField(project, { project = it.take(100) }, label = { Text("Project / code (optional)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // Set by submitReport, either by its validation or through errorState when the save fails.
        error?.let { Callout(it, Tone.Danger) }
        val curId = id
        // The label follows the mode: "Create report" with no id, "Save" when editing; saving is
        // passed as the button's busy flag.
        BusyButton(if (curId == null) "Create report" else "Save", saving) {
            // The holders are passed instead of values so validation errors and the busy flag land
            // back in this form's state.
            submitReport(scope, nameState, startState, endState, errorState, purposeState, ccState, projectState, curId, x, onCreated, nav, snackbar, savingState)
        }
    }
}

// Ids prefixed with "local:" open the local report screen instead.
@Composable
fun ReportScreen(nav: NavHostController, id: String) {
    // The early return means nothing below is composed for local ids, so no detail load starts for
    // them.
    if (id.startsWith(ExpenseOp.LOCAL)) { LocalReportScreen(nav, id); return }
    val x = expenseModule()
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current
    // The queued op count is a key, so the report reloads whenever the offline queue changes.
    val queue by x.queue.value.collectAsState()
    // With queue.ops.size among the keys, the queue going from 3 ops to 2 after one is sent
    // changes the key and starts a fresh load of the detail.
    val data = rememberX("x-report", id, queue.ops.size) { repo.call { loadReportDetail(id) } }
    // True while the add-expense dialog is shown.
    var adding by remember { mutableStateOf(false) }
    // Both flags are held as holders because SubmitReportAction receives them and writes them from
    // its coroutine.
    val submittingState = remember { mutableStateOf(false) }; var submitting by submittingState
    val busyState = remember { mutableStateOf(false) }; var busy by busyState
    // Filled by SubmitReportAction; a non-empty list opens the blockers dialog further down.
    val blockersState = remember { mutableStateOf(emptyList<Blocker>()) }; var blockers by blockersState
    var confirmDelete by remember { mutableStateOf(false) }
    // d stays null until the detail has loaded, and the action bar and every dialog but the delete
    // confirmation wait for it.
    val d = data.data
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the list the space left over, which keeps the action bar pinned below
        // it. Rows open their entry editor only while the report is editable; otherwise onEntry is
        // null.
        LoadView(data, Modifier.weight(1f)) { detail ->
            reportBody(detail, Viewer.CLAIMANT, pending = x.queue.pendingFor(id),
                onEntry = if (detail.report.editable) { e -> nav.navigate(entryRoute(id, e)) } else null,
                onReceipt = { rc -> nav.navigate(XRoutes.receipt(rc.id, false)) })
            if (detail.report.editable) {
                item {
                    // Report-level escape hatches; entry editing lives on each row.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        TextButton(onClick = { nav.navigate(XRoutes.reportEdit(id)) }) { Text("Edit details") }
                        // Delete is offered only for DRAFT reports, while Edit details shows for
                        // any editable status.
                        if (detail.report.status == ReportStatus.DRAFT) TextButton(onClick = { confirmDelete = true }) { Text("Delete draft") }
                    }
                }
            }
        }
        if (d != null) {
            Surface(tonalElevation = 3.dp) {
                // busy is shared by the recall button and the submit dialog, so one running action
                // disables the others.
                ReportActions(
                    d, scope, snackbar, x, id, data, busy = busy, setBusy = { busy = it },
                    onSubmit = { submitting = true },
                    onAddExpense = { adding = true },
                )
            }
        }
    }

    if (adding && d != null) {
        // onPick goes through onReportMenu, which closes this dialog before it navigates.
        AddExpenseDialog(
            onDismiss = { adding = false },
            onPick = { key -> onReportMenu(nav, id, { adding = it }, key) },
        )
    }

    // The justifications are saved before the submit; a policy_violation answer closes the dialog
    // and opens the blockers dialog.
    if (submitting && d != null) {
        // SubmitReportAction is passed as the coroutine's block, so it runs in scope and reports
        // back through busyState, submittingState and blockersState; a missing note is passed as
        // an empty string.
        SubmitDialog(
            d, busy = busy, onDismiss = { submitting = false },
            onSubmit = { justifications, comment ->
                scope.launch(block = SubmitReportAction(justifications, x, snackbar, data, busyState, id, comment.orEmpty(), submittingState, blockersState))
            })
    }

    // Each blocker line is prefixed with the matching entry's merchant, or its type name when the
    // merchant is null: a blocker on an entry typed "Taxi" with no merchant reads "• Taxi: " plus
    // the message. A blocker whose entry is not found gets no prefix. Both buttons clear the list,
    // which closes the dialog.
    blockers.takeIf { it.isNotEmpty() }?.let { bs ->
        AlertDialog(onDismissRequest = { blockers = emptyList() },
            confirmButton = { TextButton(onClick = { blockers = emptyList() }) { Text("OK") } },
            icon = { Icon(Icons.Default.Warning, contentDescription = null) },
            title = { Text("Can't submit yet") },
            text = { Column(verticalArrangement = Arrangement.spacedBy(6.dp)) { bs.forEach { b -> val who = d?.entries?.firstOrNull { it.id == b.entryId }?.let { "${it.merchant ?: it.typeName ?: ""}: " } ?: ""; Text("• $who${b.message}") } } })
    }

    // The confirmation needs no loaded detail, since the delete works on the id alone.
    if (confirmDelete) {
        AlertDialog(onDismissRequest = { confirmDelete = false },
            confirmButton = { DeleteButton(scope, snackbar, x, id, nav) { confirmDelete = it } },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } },
            title = { Text("Delete report?") }, text = { Text("This draft report will be deleted.") })
    }
}

/**
 * Picks the bottom bar by report state, testing editable first: add and submit for an editable
 * report; a recall button for a submitted report where no approval step is both current and
 * approved; otherwise the status label. Recall and submit are disabled while busy is set.
 */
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
                // Submit also needs at least one entry, so an empty report cannot open the submit
                // dialog.
                Button(onSubmit, enabled = !busy && detail.entries.isNotEmpty(),
                    modifier = Modifier.weight(1f).heightIn(min = 52.dp)) { Text("Submit") }
            }
            // The recall case is checked only when the report is not editable, since the first
            // branch wins.
            detail.report.status == ReportStatus.SUBMITTED &&
                detail.approvals.none { it.current && it.status == "approved" } ->
                OutlinedButton(
                    onClick = {
                        scope.act(snackbar, "Report recalled \u2014 you can edit it again", { setBusy(it) }) {
                            // Reloads after the recall so the editable controls come back.
                            reloadReport(x, data, id)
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
    // The dialog is closed before navigating, so it is not showing when the user comes back.
    setAdding(false)
    // Keys match the AddOption keys in AddExpenseDialog. An unknown key only closes the dialog,
    // and "card" opens the cards list without passing the report id.
    when (key) {
        "regular" -> nav.navigate(XRoutes.entry(id))
        "mileage" -> nav.navigate(XRoutes.mileage(id))
        "perdiem" -> nav.navigate(XRoutes.perDiem(id))
        "capture" -> nav.navigate(XRoutes.capture("report:$id"))
        "inbox" -> nav.navigate(XRoutes.pickReport("inbox", id))
        "card" -> nav.navigate(XRoutes.CARDS)
    }
}

/**
 * Renders the confirm action of the delete dialog: it closes the dialog first, then runs
 * DeleteReportAction inside act, which receives "Report deleted" as its message.
 */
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
                // If the delete throws, the screen is not popped and stays open.
                DeleteReportAction(x, nav, id)()
            }
        },
    ) { Text("Delete") }
}

// Detail route for an entry, chosen by the entry's kind.
internal fun entryRoute(reportId: String, e: EntryRow): String =
    when (e.kind) {
        "mileage" -> XRoutes.mileage(reportId, e.id)
        "per_diem" -> XRoutes.perDiem(reportId, e.id)
        else -> XRoutes.entry(reportId, e.id)
    }

// ── Add expense dialog: receipt scan / captured receipts / manual / mileage / per diem / card txn ──

@Composable
private fun AddExpenseDialog(onDismiss: () -> Unit, onPick: (String) -> Unit) {
    val x = expenseModule()
    // The count of captured receipts decides whether the inbox option appears and is also shown in
    // its label: 3 receipts give "From captured receipts (3)".
    val inbox = x.drafts.inbox.size
    // listOfNotNull drops the inbox option when the count is zero, leaving five options.
    val options = listOfNotNull(
        AddOption("capture", "Scan a receipt", Icons.Outlined.DocumentScanner),
        if (inbox > 0) AddOption("inbox", "From captured receipts (" + inbox + ")", Icons.Outlined.Inbox) else null,
        AddOption("regular", "Enter manually", Icons.Outlined.Edit),
        AddOption("mileage", "Mileage", Icons.Outlined.DirectionsCar),
        AddOption("perdiem", "Per diem", Icons.Outlined.Restaurant),
        AddOption("card", "Company card transaction", Icons.Outlined.CreditCard),
    )
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text("Cancel") } },
        title = { Text("Add expense") },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The whole row is the tap target and passes the option's key to onPick; closing
                // the dialog is left to the caller.
                options.forEach { o ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onPick(o.key) }.padding(vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(o.icon, null, tint = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(14.dp))
                        Text(o.label, style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }
        },
    )
}

/**
 * Works in two modes decided by hardBlocks, which pairs each entry with its violation. With any
 * hard block it lists them and offers only Close; otherwise it shows the totals, one justification
 * field per entry in needsJustification, and an optional note, and hands the trimmed texts to
 * onSubmit.
 */
@Composable
private fun SubmitDialog(
    d: ReportDetail, busy: Boolean, onDismiss: () -> Unit,
    onSubmit: (justifications: Map<String, String>, notesToApprover: String?) -> Unit,
) {
    val hard = d.hardBlocks
    val needs = d.needsJustification
    // Justifications are keyed by entry id. The map lives only as long as the dialog does, so
    // dismissing and reopening starts empty.
    val texts = remember { mutableStateMapOf<String, String>() }
    val commentState = remember { mutableStateOf("") }; var comment by commentState

    // Only the entry half of each hard-block pair is passed to the button slots, which just check
    // whether the list is empty.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { submitDialogBody(hard.map { it.first }, busy, needs, onSubmit, onDismiss, texts, commentState) },
        dismissButton = { submitDialogDismiss(hard.map { it.first }, onDismiss) },
        title = { Text(if (hard.isNotEmpty()) "Can't submit yet" else "Submit for approval?") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (hard.isNotEmpty()) {
                    Callout(title = "These must be fixed first:", tone = Tone.Danger) {
                        // The merchant falls back to the entry's type name for each line.
                        hard.forEach { (e, v) ->
                            Text("• ${e.merchant ?: e.typeName}: ${v.message}", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                } else {
                    KeyValue("Total claimed", rupees(d.report.totalClaimed), bold = true)
                    KeyValue("Reimbursable to you", rupees(d.report.totalReimbursable))
                    // Each entry shows the message of its first violation marked justify and gets
                    // a single field, even if it has several such violations.
                    needs.forEach { e ->
                        val v = e.violations.first { it.justify }
                        Text("${e.merchant ?: e.typeName}: ${v.message}", style = MaterialTheme.typography.bodyMedium)
                        // Justifications are capped at 1000 characters as they are typed.
                        OutlinedTextField(
                            value = texts[e.id].orEmpty(),
                            onValueChange = { texts[e.id] = it.take(1000) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Justification (min 10 characters)") },
                        )
                    }
                    // The note to the approver is capped at 2000 characters.
                    OutlinedTextField(
                        value = comment,
                        onValueChange = { comment = it.take(2000) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Note to your manager (optional)") },
                    )
                }
            }
        },
    )
}

/**
 * Fills the confirm slot of the submit dialog: Submit when there are no hard blocks, Close when
 * there are.
 */
@Composable
private fun submitDialogBody(
    hard: List<EntryRow>,
    busy: Boolean,
    needs: List<EntryRow>,
    onSubmit: (Map<String, String>, String?) -> Unit,
    onDismiss: () -> Unit,
    texts: SnapshotStateMap<String, String>,
    comment: MutableState<String>,
) {
    // Submit sends every justification trimmed, so "  ok " is sent as "ok", and a note that is
    // blank after trimming becomes null.
    if (hard.isEmpty()) {
        TextButton(
            onClick = {
                onSubmit(texts.mapValues { it.value.trim() }, comment.value.trim().ifBlank { null })
            },
            // Every entry that needs an explanation must have non-blank text.
            enabled = !busy && needs.all { !texts[it.id].isNullOrBlank() },
        ) { Text(if (busy) "Submitting…" else "Submit") }
    } else {
        // With hard blocks this button only closes, since nothing can be submitted.
        TextButton(onClick = onDismiss) { Text("Close") }
    }
}

/**
 * With hard blocks the dismiss slot stays empty, so Close is the dialog's only button.
 */
@Composable
private fun submitDialogDismiss(hard: List<EntryRow>, onDismiss: () -> Unit) {
    if (hard.isEmpty()) {
        TextButton(onClick = onDismiss) { Text("Cancel") }
    }
}

// ------------------------------------------------------------
// Shows the pending ops of a report that exists only locally
// (`local:<clientId>`). Once the queue maps the client id to a
// server id, this screen is replaced by the real report.
// ------------------------------------------------------------
@Composable
private fun LocalReportScreen(nav: NavHostController, ref: String) {
    val x = expenseModule()
    val queue by x.queue.value.collectAsState()
    // Stripping the prefix gives the client id that the queue's ops and idMap use.
    val clientId = ref.removePrefix(ExpenseOp.LOCAL)
    // Null until the queue has a server id for this client id.
    val mapped = queue.idMap[clientId]
    LaunchedEffect(mapped) {                       // race guard: a just-created report opened via local: ref
        if (mapped != null) {
            // Popping first removes the local screen from the back stack, so Back from the server
            // report does not return to it.
            nav.popBackStack()
            nav.navigate(XRoutes.report(mapped))
        }
    }
    // The first op with this client id supplies the report name and the failed state shown in the
    // header card.
    val op = queue.ops.firstOrNull { it.clientId == clientId }
    // Pending ops are matched on the full ref, prefix included, not on the bare client id.
    val mine = queue.ops.filter { it.reportRef == ref }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The items come from localReportItems, which takes the op and pending list read here.
        localReportItems(ref, op, mine, nav, x)
    }
}

// List items of the local report screen, added to its lazy column.
private fun LazyListScope.localReportItems(
    ref: String,
    op: ExpenseOp?,
    pending: List<ExpenseOp>,
    nav: NavHostController,
    x: ExpenseModule,
) {
    item {
        AppCard {
            Text(op?.report?.name ?: "New report", style = MaterialTheme.typography.titleLarge)
            // Only a FAILED op shows its error; any other state, or no op at all, shows the
            // waiting chip.
            if (op?.state == ExpenseOp.FAILED) {
                Callout(
                    "Not accepted: " + op.lastError,
                    tone = Tone.Danger,
                )
            } else {
                WaitingChip()
            }
            Faint(
                "Saved on this phone. It is sent automatically when you are online.",
            )
        }
    }
    item {
        // The title counts only add_entry ops, while the list below shows every pending op for
        // this report.
        SectionTitle("Expenses waiting to send (${pending.count { it.type == "add_entry" }})")
    }
    items(pending) { p ->
        AppCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // An op without an entry (such as a receipt upload) shows its label instead.
                    Text(p.entry?.let { money(it.amount, it.currency) } ?: p.label, style = MaterialTheme.typography.titleMedium)
                    // Shows the entry's justification, or empty text when the op has no entry or
                    // no justification.
                    Text(
                        p.entry?.justification.orEmpty(),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                WaitingChip()
            }
        }
    }
    item {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The capture target carries the local ref, so "report:" is followed by "local:" and
            // the client id.
            OutlinedButton(onClick = { nav.navigate(XRoutes.capture("report:$ref")) }) { Text("Add expense") }
            // Opens the manual entry form against the local ref rather than a server id.
            OutlinedButton(onClick = { nav.navigate(XRoutes.entry(ref)) }) { Text("Add details yourself") }
        }
    }
    item {
        // Asks the module to sync soon instead of waiting for it to run on its own.
        TextButton(onClick = { x.syncSoon() }) { Text("Try to send now") }
    }
}

/**
 * Lets the user choose an editable report for a receipt or a mileage entry,
 * or create a new report in place.
 */
@Composable
fun PickReportScreen(nav: NavHostController, purpose: String, ref: String) {
    val x = expenseModule()
    // The inbox purpose is delegated to InboxScreen and skips the picker entirely.
    if (purpose == "inbox") { InboxScreen(nav, ref); return }

    // Closes the picker and opens the chosen report, then its mileage or expense entry.
    fun go(reportId: String) {
        // Pops the picker first. For a trip it also pops back through the TRIP route, then opens
        // the report and the new entry on top of it, so Back from the entry lands on the report.
        nav.popBackStack()
        if (purpose == "trip") nav.popBackStack(XRoutes.TRIP, inclusive = true)
        nav.navigate(XRoutes.report(reportId))
        if (purpose == "trip") nav.navigate(XRoutes.mileage(reportId, tripId = ref))
        else nav.navigate(XRoutes.entry(reportId, receipt = ref))
    }

    // Keyed by purpose, so switching between trip and receipt picks reloads the list.
    val data = rememberX("x-pick", purpose) {
        // Only reports that can still be edited are offered.
        repo.call(LoadReportsCall()).filter { it.editable }
    }
    // Creating a report shows the form in place of the picker instead of navigating; onCreated
    // resets the flag and routes the new id through go.
    val createNew = remember { mutableStateOf(false) }
    if (createNew.value) {
        ReportFormScreen(nav, null, onCreated = { newId ->
            createNew.value = false
            go(newId)
        })
        // Returning here keeps the picker list from composing under the form.
        return
    }
    LoadView(data) { rows ->
        item { Faint(if (purpose == "trip") "Which report should the mileage go into?" else "Which report should this receipt go into?") }
        // The second ReportListRow argument is left at its default here.
        items(rows, key = { it.id }) { r -> ReportListRow(r) { go(r.id) } }
        item {
            OutlinedButton(onClick = { createNew.value = true }, modifier = Modifier.fillMaxWidth()
            ) { Text("+ Create a new report", fontWeight = FontWeight.Bold) }
        }
        // The waiting chip appears whenever the queue holds any op, not only ops for these
        // reports.
        if (x.queue.ops.isNotEmpty()) item { WaitingChip() }
    }
}

// State readers and writers used by the report form, and the submit action that checks the
// entered values, sets any error, and starts creating the report.
private fun readName(nameState: MutableState<String>): String {
    return nameState.value
}
private fun writeName(nameState: MutableState<String>, value: String) {
    nameState.value = value
}
private fun readPurpose(purposeState: MutableState<String>): String {
    return purposeState.value
}
private fun writePurpose(purposeState: MutableState<String>, value: String) {
    purposeState.value = value
}
private fun readStart(startState: MutableState<String>): String {
    return startState.value
}
private fun writeStart(startState: MutableState<String>, value: String) {
    startState.value = value
}
private fun readEnd(endState: MutableState<String>): String {
    return endState.value
}
private fun writeEnd(endState: MutableState<String>, value: String) {
    endState.value = value
}
private fun readCc(ccState: MutableState<String>): String {
    return ccState.value
}
private fun writeCc(ccState: MutableState<String>, value: String) {
    ccState.value = value
}
private fun readProject(projectState: MutableState<String>): String {
    return projectState.value
}
private fun writeProject(projectState: MutableState<String>, value: String) {
    projectState.value = value
}
private fun readError(errorState: MutableState<String?>): String? {
    return errorState.value
}
private fun writeError(errorState: MutableState<String?>, value: String?) {
    errorState.value = value
}
/**
 * Validates the name and the date order, builds the [ReportInput], and launches the report's
 * creation (or, with an [id], its update). Dates are compared as plain strings; blank optional
 * fields are passed as `null`.
 */
private fun submitReport(
    scope: CoroutineScope,
    nameState: MutableState<String>,
    startState: MutableState<String>,
    endState: MutableState<String>,
    errorState: MutableState<String?>,
    purposeState: MutableState<String>,
    ccState: MutableState<String>,
    projectState: MutableState<String>,
    id: String?,
    app: ExpenseModule,
    onCreated: ((String) -> Unit)?,
    nav: NavHostController,
    snackbar: SnackbarHostState,
    busyState: MutableState<Boolean>
) {
    // Validation stops at the first problem: a blank name is reported even when the dates are also
    // out of order.
    var error: String? = null
    // A name made only of spaces counts as blank.
    if (nameState.value.isBlank()) {
        error = "Give the report a name."
    } else {
        // Date order is checked only when both dates are set; equal dates pass, and a single date
        // is never questioned.
        if (startState.value.isNotBlank()) {
            if (endState.value.isNotBlank()) {
                if (endState.value < startState.value) {
                    error = "The report ends before it starts."
                }
            }
        }
    }
    // Writing null on success also clears an error left by an earlier attempt.
    writeError(errorState, error)
    if (errorState.value != null) {
        return
    }
    // The name and the text fields are trimmed, but the dates are passed exactly as the date
    // fields produced them.
    val name = nameState.value.trim()
    val purpose = purposeState.value.trim().takeIf { it.isNotBlank() }
    val startDate = startState.value.takeIf { it.isNotBlank() }
    val endDate = endState.value.takeIf { it.isNotBlank() }
    val costCentre = ccState.value
    val project = projectState.value.trim().takeIf { it.isNotBlank() }
    val input = ReportInput(name, purpose, startDate, endDate, costCentre, project)
    // The save runs asynchronously, so this returns before the report exists; a failure is shown
    // through errorState.
    scope.launch { submitReport(id, app, onCreated, nav, input, snackbar, busyState, errorState) }
}

/*
 * Compose screens for the expenses feature's corporate-card charges, travel requests and cash
 * advances. Each screen loads its data through rememberX and renders it inside LoadView. Actions
 * run through scope.act or a launched coroutine, call the module repo, and then either reload the
 * loaded state or navigate with XRoutes. Dialog and form inputs live in remembered MutableState
 * holders that are handed to helper composables and suspend functions, so the helpers read and
 * write the same values the screen shows. Trip and advance detail bodies are LazyListScope
 * extensions that add a section item only when that section has data.
 */
package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.norvorix.core.Dates
import com.norvorix.core.Money
import com.norvorix.core.ui.common.AppCard
import com.norvorix.core.ui.common.BusyButton
import com.norvorix.core.ui.common.Callout
import com.norvorix.core.ui.common.DateField
import com.norvorix.core.ui.common.Empty
import com.norvorix.core.ui.common.Faint
import com.norvorix.core.ui.common.LoadState
import com.norvorix.core.ui.common.LoadView
import com.norvorix.core.ui.common.LocalSnackbar
import com.norvorix.core.ui.common.Section
import com.norvorix.core.ui.common.Tone
import com.norvorix.core.ui.common.act
import com.norvorix.core.ui.common.todayIso
import com.norvorix.feature.expenses.ExpenseModule
import com.norvorix.feature.expenses.data.AddCardTxnInput
import com.norvorix.feature.expenses.data.AdvanceDetail
import com.norvorix.feature.expenses.data.AdvanceInput
import com.norvorix.feature.expenses.data.AdvanceRow
import com.norvorix.feature.expenses.data.CardMatch
import com.norvorix.feature.expenses.data.CardTxn
import com.norvorix.feature.expenses.data.EstimateInput
import com.norvorix.feature.expenses.data.ExpenseConfig
import com.norvorix.feature.expenses.data.ExpenseTypeLite
import com.norvorix.feature.expenses.data.MatchCardTxnInput
import com.norvorix.feature.expenses.data.MyCards
import com.norvorix.feature.expenses.data.ReportRow
import com.norvorix.feature.expenses.data.TravelLabels
import com.norvorix.feature.expenses.data.TravelRequestInput
import com.norvorix.feature.expenses.data.TripDetail
import com.norvorix.feature.expenses.data.TripRequest
import com.norvorix.feature.expenses.data.TripRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lists the user's card transactions, filtered to either the charges still to report or all of
 * them, and opens a dialog that adds one charge to an editable report.
 */
@Composable
fun CardsScreen(nav: NavHostController) {
    val module = expenseModule()
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current
    // Default to the "to-report" filter.
    var all by remember { mutableStateOf(false) }
    // The loader reads all, so switching chips asks cards() for the other set. The value is also
    // passed next to the cache name.
    val data = rememberX("x-cards", all) { repo.call<MyCards> { cards(all) } }
    // Only reports that can still be edited are offered as targets.
    val reports = rememberX("x-cards-reports") { repo.call<List<ReportRow>> { reports() }.filter { r -> r.editable } }
    // Supplies the regular expense types for the dialog's type picker. While cfg.data is null,
    // that picker has no options.
    val cfg = rememberX("x-config") { repo.call { config() } }

    // A non-null charge opens the add dialog below. The same holder is passed to every card's
    // content.
    val addingState = remember { mutableStateOf<CardTxn?>(null) }; var adding by addingState
    LoadView(data) { d ->
        if (d.cards.isNotEmpty()) item { Faint(d.cards.joinToString(" · ") { it.programmeName + " •••• " + it.last4 }) }
        item {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                FilterChip(
                    selected = !all,
                    onClick = { all = false },
                    label = { Text("To report") },
                )
                FilterChip(
                    selected = all,
                    onClick = { all = true },
                    label = { Text("All") },
                )
            }
        }
        if (d.transactions.isEmpty()) item {
            Empty(if (all) "No card transactions." else "Nothing to report — every card charge is in a report.")
        }
        // Rows are keyed by transaction id, so each row keeps its item state across reloads and
        // filter changes.
        items(d.transactions, key = { it.id }) { t ->
            AppCard { cardTxnContent(t, scope, snackbar, module, data, addingState) }
        }
    }

    // The dialog's fields are remembered inside this let block. They are forgotten whenever adding
    // becomes null, so each opening starts with no report, the suggested type or a blank type, and
    // no personal amount.
    adding?.let { t ->
        val reportId = remember { mutableStateOf<String?>(null) }
        // Pre-filled with the suggested category.
        val typeId = remember { mutableStateOf(t.suggestedTypeId.orEmpty()) }
        val personal = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { adding = null },
            confirmButton = { AddButton(scope, snackbar, module, t, data, reportId, personal, { adding = it }, typeId) },
            dismissButton = {
                Row {
                    TextButton(onClick = { adding = null; nav.navigate(XRoutes.REPORT_NEW) }) { Text("New report") }
                    TextButton(onClick = { adding = null }) { Text("Cancel") }
                }
            },
            title = { Text("Add ${rupees(t.amount)} to a report") },
            text = { ReportFields(reports, cfg, reportId, typeId, personal) },
        )
    }
}

// Report picker, expense type picker and personal-portion amount for a card transaction.
@Composable
private fun ReportFields(reports: LoadState<List<ReportRow>>, cfg: LoadState<ExpenseConfig>, reportId: MutableState<String?>, typeId: MutableState<String>, personal: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Reports that are still loading or failed count as none. The hint is then shown above an
        // empty picker.
        val rs = reports.data ?: emptyList()
        if (rs.isEmpty()) Faint("No open report. Create one first.")
        Picker("Report", rs.map { it.id to "${it.number} · ${it.name}" }, reportId.value, onChange = { reportId.value = it })
        // Options are id-to-label pairs, and the stored selection is the type id.
        Picker("Expense type", (cfg.data?.regularTypes ?: emptyList<ExpenseTypeLite>()).map { it.id to it.name }, typeId.value, onChange = { typeId.value = it })
        AmountField("Personal portion (optional)", personal.value, { personal.value = it })
    }
}

/**
 * Confirm action for the add dialog. It is disabled until a report is picked, then closes the
 * dialog and sends the charge with the chosen type and personal portion.
 */
@Composable
private fun AddButton(scope: CoroutineScope, snackbar: SnackbarHostState, x: ExpenseModule, t: CardTxn, data: LoadState<MyCards>, reportId: MutableState<String?>, personal: MutableState<String>, setAdding: (CardTxn?) -> Unit, typeId: MutableState<String>) {
    // Only the report is required. The type and the personal portion may stay blank.
    val ready = reportId.value != null
    TextButton(onClick = {
        val per = Money.parseRupees(personal.value) ?: 0L
        setAdding(null)
        val report = reportId.value ?: return@TextButton
        scope.act(snackbar, "Added to the report") {
            // Feedback comes through scope.act with its message. The card list reloads after the
            // call returns.
            x.repo.call { addCardTxn(t.id, AddCardTxnInput(report, typeId.value.ifBlank { null }, per)) }
            data.reload()
        }
    }, enabled = ready) { Text("Add to report") }
}

/** Links a card charge to the expense it [m]atches. */
@Composable
internal fun CardMatchAction(scope: CoroutineScope, snackbar: SnackbarHostState, x: ExpenseModule, txn: CardTxn, m: CardMatch, data: LoadState<MyCards>) {
    // Sends the match's report and entry ids for this charge, then reloads the card list so it
    // shows the new link.
    TextButton(onClick = {
        scope.act(snackbar, "Matched") {
            x.repo.call { matchCardTxn(txn.id, MatchCardTxnInput(m.reportId, m.entryId)) }
            data.reload()
        }
    }) { Text("It's this one") }
}

/** A travel or advance status as a chip tone. */
internal fun travelTone(status: String): ChipTone = when (status) {
    "approved", "issued", "settled", "closed" -> ChipTone.Success
    "submitted" -> ChipTone.Info
    "sent_back", "recalled" -> ChipTone.Warning
    "rejected", "cancelled" -> ChipTone.Danger
    else -> ChipTone.Neutral
}

//endregion
//region 差旅
@Composable
fun TravelListScreen(nav: NavHostController) {
    // Loads all travel requests under a fixed cache name, with no extra key.
    val data = rememberX("x-travel") { repo.call { travelRequests() } }

    // The list and the floating button share this Box. The button is aligned to the bottom end,
    // over the list.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        LoadView(data) { rows ->
            if (rows.isEmpty()) item { Empty("No travel requests yet.") }

            items(rows, key = { it.id }) { row -> TravelListItem(row, nav) }
            // Leaves room so the last row can scroll clear of the floating button.
            item { Spacer(Modifier.height(80.dp)) }
        }

        // 右下角新建 FAB
        ExtendedFloatingActionButton(
            text = { Text("New request") },
            icon = { Icon(Icons.Filled.Add, null) },
            onClick = { nav.navigate(XRoutes.TRAVEL_NEW) },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(16.dp)
        )
    }
}

/** One travel request in the list. */
@Composable
private fun TravelListItem(row: TripRow, nav: NavHostController) {
    // Blank parts are dropped before joining, so no doubled separators appear. For example, a
    // blank number leaves only the cities and the date range.
    ListRow(
        primary = row.name,
        secondary = listOf(row.number, "${row.fromCity} → ${row.toCity}", Dates.range(row.startDate, row.endDate))
            .filter { it.isNotBlank() }.joinToString(" · "),
        trailing = { Chip(TravelLabels.status(row.status), travelTone(row.status)) },
    ) { nav.navigate(XRoutes.travel(row.id)) }
}

/**
 * Form for a new travel request. It collects trip details, editable estimate lines and an optional
 * cash advance, plus a choice to submit now or keep a draft.
 */
@Composable
fun TravelFormScreen(nav: NavHostController) {
    val x = expenseModule()
    val scope = rememberCoroutineScope()
    val snack = LocalSnackbar.current

    val cfg = rememberX("x-travel-config") { repo.call { travelConfig() } }

    var name by remember { mutableStateOf("") }
    var purpose by remember { mutableStateOf("") }
    var origin by remember { mutableStateOf("") }
    var destination by remember { mutableStateOf("") }
    // Both dates start at today, so an untouched form passes the date-order check.
    var start by remember { mutableStateOf(todayIso()) }; var end by remember { mutableStateOf(todayIso()) }
    var mode by remember { mutableStateOf("air") }
    // The form starts with three estimate lines. Each added line starts as local_conveyance until
    // its category is changed.
    val estimates = remember { mutableStateListOf(EstimateDraft("airfare", "", ""), EstimateDraft("hotel", "", ""), EstimateDraft("per_diem", "", "")) }
    var advance by remember { mutableStateOf("") }; var advanceNeededBy by remember { mutableStateOf("") }
    // These holders are passed to submitTravelRequest, which sets busy and writes errors into them
    // directly.
    val submitNowState = remember { mutableStateOf(true) }; var submitNow by submitNowState
    val busyState = remember { mutableStateOf(false) }; val busy by busyState
    val errState = remember { mutableStateOf<String?>(null) }; var err by errState

    // Unparseable amounts count as zero
    val estimatedTotalPaise = estimates.sumOf { Money.parseRupees(it.amount) ?: 0L }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Input is cut at 200 characters as it is typed. Purpose is limited to 1000 characters and
        // the cities to 100.
        OutlinedTextField(name, { name = it.take(200) }, Modifier.fillMaxWidth(),
            label = { Text("Trip name *") }, singleLine = true)
        OutlinedTextField(purpose, { purpose = it.take(1000) }, Modifier.fillMaxWidth(),
            label = { Text("Purpose *") }, minLines = 2)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(origin, { origin = it.take(100) }, Modifier.weight(1f), label = { Text("From") }, singleLine = true)
            OutlinedTextField(destination, { destination = it.take(100) }, Modifier.weight(1f), label = { Text("To") }, singleLine = true)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            DateField("From", start, { start = it }, Modifier.weight(1f))
            // minIso bounds the return date by the departure date. The submit handler checks the
            // order again.
            DateField("To", end, { end = it }, Modifier.weight(1f), minIso = start)
        }
        Picker("Travel mode", TravelLabels.MODES, mode, { mode = it })

        SectionTitle("Estimated costs")
        estimates.forEachIndexed { i, e ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Picker("Category", TravelLabels.CATEGORIES, e.category, { e.category = it }, Modifier.weight(1.2f))
                AmountField("Amount", e.amount, { e.amount = it }, Modifier.weight(1f))
                // removeAt runs later, in the click handler, not during this loop. i is the row's
                // position when it was drawn. Removing every line is allowed.
                IconButton(onClick = { estimates.removeAt(i) }) { Icon(Icons.Outlined.Close, "Remove") }
            }
        }
        TextButton(onClick = { estimates.add(EstimateDraft("local_conveyance", "", "")) }) { Text("+ Add estimate line") }
        TotalsBar("Estimated total", estimatedTotalPaise)

        SectionTitle("Cash advance (optional)")
        // The limit and outstanding balance appear only after the travel configuration loads. This
        // form does not check the percentage itself.
        cfg.data?.let {
            Faint("Up to ${Dates.number(it.advanceMaxPercent)}% of the estimate. Outstanding now: ${rupees(it.balance.outstanding)}.")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AmountField("Advance", advance, { advance = it }, Modifier.weight(1f))
            DateField("Needed by", advanceNeededBy, { advanceNeededBy = it }, Modifier.weight(1f))
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(submitNow, { submitNow = it }); Text("Submit for approval now")
        }
        err?.let { Callout(it, Tone.Danger) }
        // Only the first failure is kept. The when sets at most one message, and each later check
        // runs only while err is still null.
        BusyButton(if (submitNow) "Submit request" else "Save draft", busy) {
            err = null
            val title = name.trim(); val purp = purpose.trim(); val dest = destination.trim()
            when {
                title.isEmpty() -> err = "Trip name is required"
                purp.isEmpty() -> err = "Purpose is required"
                !Dates.isValidDay(start) || !Dates.isValidDay(end) -> err = "Travel dates are invalid"
                // Dates are compared as strings, which follows date order for fixed-width
                // year-month-day text.
                start > end -> err = "Return date cannot be before the departure date"
            }
            // Lines whose amount does not parse, including blank ones, are dropped rather than
            // rejected. For example, airfare "1200", hotel blank and per_diem "x" send just the
            // airfare line.
            val ests = estimates.mapNotNull { e ->
                val p = Money.parseRupees(e.amount) ?: return@mapNotNull null
                p to e.category
            }
            // Only lines that parsed reach this check, so a zero or negative amount fails while an
            // unparseable one does not.
            if (err == null && ests.any { it.first <= 0 }) err = "Estimate amounts must be greater than 0"
            // A blank advance means none. Non-blank text that does not parse becomes null, and the
            // next check turns that into an error.
            val adv = if (advance.isBlank()) null else Money.parseRupees(advance)
            if (err == null && advance.isNotBlank() && (adv == null || adv <= 0)) err = "Advance amount is invalid"
            val advNeeded = advanceNeededBy.takeIf { it.isNotEmpty() }
            // An advance needs a needed-by date. A date without an advance is still sent as given.
            if (err == null && adv != null && advNeeded == null) err = "Pick the date the advance is needed by"
            // Any message stops here, so submission launches only when every check has passed.
            if (err != null) return@BusyButton
            // Runs in the screen's scope, so the click handler returns at once.
            // submitTravelRequest sets busy inside the coroutine.
            scope.launch {
                submitTravelRequest(
                    x, nav, snack, busyState,
                    TravelRequestInput(title, purp, origin.trim(), dest, start, end, mode, ests.map { (p, c) -> EstimateInput(c, p) }, adv, advNeeded),
                    submitNowState, errState,
                )
            }
        }
    }
}

/** Saves the travel request, submits it when [submitNow] is set, and opens it. */
private suspend fun submitTravelRequest(
    module: ExpenseModule,
    nav: NavHostController,
    snackbar: SnackbarHostState,
    busy: MutableState<Boolean>,
    input: TravelRequestInput,
    submitNow: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // busy is set before the calls and cleared in finally. The button is therefore re-enabled
    // after success, failure or cancellation.
    busy.value = true
    try {
        val id = module.repo.call { createTravel(input) }
        // Submitting is a second call after creation. If it fails, the draft already exists, the
        // error is shown on the form, and no navigation happens.
        if (submitNow.value) module.repo.call { submitTravel(id) }
        // Pops the form before opening the new request, so going back from the detail skips the
        // form.
        nav.popBackStack()
        nav.navigate(XRoutes.travel(id))
        // Leaving the form ends its rememberCoroutineScope. NonCancellable lets the snackbar still
        // run after the navigation above.
        withContext(NonCancellable) { snackbar.showSnackbar(if (submitNow.value) "Travel request submitted" else "Draft saved") }
    } catch (t: Throwable) {
        // Any failure from the calls or the navigation becomes a message on the form through
        // expenseMessage.
        error.value = expenseMessage(t)
    } finally {
        busy.value = false
    }
}

/**
 * Detail screen for one trip request, with a bottom action chosen by the request's status.
 */
@Composable
fun TravelScreen(nav: NavHostController, id: String) {
    val x = expenseModule()
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current
    val data = rememberX("x-trip", id) { repo.call { travelRequest(id) } }
    LoadView(data) { d -> tripBody(d) }
    // The action row is composed only after data has loaded. Until then the function returns after
    // LoadView.
    val d = data.data ?: return
    Box(Modifier.fillMaxSize(), Alignment.BottomCenter) {
        // Draft and sent-back requests can be submitted, submitted ones recalled, and approved
        // ones turned into an expense report. Any other status leaves the row empty.
        Row(
            Modifier.navigationBarsPadding().padding(16.dp),
            Arrangement.spacedBy(8.dp),
        ) {
            // The available action depends on where the trip request is in its approval flow
            when (d.request.status) {
                "draft", "sent_back" ->
                    Button({ travelScreenDataAction(scope, snackbar, x, data, id) }) { Text("Submit for approval") }

                "submitted" ->
                    OutlinedButton({ travelScreenSubmitAction(scope, snackbar, x, data, id) }) { Text("Recall") }

                "approved" ->
                    Button({ travelScreenApproveAction(scope, snackbar, x, nav, id) }) { Text("Add expense") }
            }
        }
    }
}

/**
 * Submits the trip for approval, then reloads it so the status chip and the action row update.
 */
private fun travelScreenDataAction(scope: CoroutineScope, snackbar: SnackbarHostState, x: ExpenseModule, data: LoadState<TripDetail>, id: String) =
    scope.act(snackbar, "Submitted for approval") { x.repo.call { submitTravel(id) }; data.reload() }

/**
 * Recalls a submitted trip, then reloads it so the Submit action returns.
 */
private fun travelScreenSubmitAction(scope: CoroutineScope, snackbar: SnackbarHostState, x: ExpenseModule, data: LoadState<TripDetail>, id: String) =
    scope.act(snackbar, "Recalled") { x.repo.call { recallTravel(id) }; data.reload() }

/** Opens a new expense report for the approved trip. */
private fun travelScreenApproveAction(scope: CoroutineScope, snackbar: SnackbarHostState, x: ExpenseModule, nav: NavHostController, id: String) =
    scope.act(snackbar) { nav.navigate(XRoutes.report(x.repo.call { reportFromTravel(id) })) }

// Lazy-list body that renders one trip: its request, estimate, cash advance,
// estimate comparison, approvals and blockers.
fun LazyListScope.tripBody(d: TripDetail) {
    // Items are added in a fixed order: header card, estimates, advance, comparison, approvals,
    // blockers, then a spacer.
    val r = d.request
    item { AppCard { tripCardContent(d, r) } }
    item { tripEstimatesItem(d, r) }
    // The advance section appears only when the trip has an advance. Its outstanding line appears
    // only when above zero.
    d.advance?.let { a ->
        item {
            Section("Cash advance") {
                KeyValue(a.number + " \u00b7 " + TravelLabels.advanceStatus(a.status), rupees(a.amount))
                if (a.outstanding > 0L) KeyValue("Outstanding", rupees(a.outstanding))
            }
        }
    }
    // The comparison is only shown once there are actual reports to compare against.
    d.compare?.takeIf { it.rows.isNotEmpty() && d.reports.isNotEmpty() }?.let { c ->
        item {
            Section("Estimate vs actual") {
                // Each category reads as actual of estimate, for example "spent of planned".
                c.rows.forEach { row ->
                    KeyValue(row.label, rupees(row.actual) + " of " + rupees(row.estimate))
                }
                // Variance comes from the totals object, not from a sum of the rows above.
                KeyValue("Variance", rupees(c.totals.variance), bold = true)
            }
        }
    }
    // Approvals and blockers each add an item only when present. The bottom spacer is always
    // added.
    if (d.approvals.isNotEmpty()) item { tripApprovalsItem(d) }
    if (d.blockers.isNotEmpty()) item { tripBlockersItem(d) }
    item { Spacer(Modifier.height(24.dp)) }
}

@Composable
internal fun ColumnScope.tripCardContent(d: TripDetail, r: TripRequest) {
    // Name and the number, route and mode line fill the left side. The status chip keeps its own
    // width on the right.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(r.name, style = MaterialTheme.typography.titleLarge)
            Faint(
                r.number + " · " + r.fromCity + " → " + r.toCity +
                    " · " + TravelLabels.mode(r.travelMode),
            )
        }
        Chip(TravelLabels.status(r.status), travelTone(r.status))
    }
    // The employee line is shown only when the name is not blank.
    if (d.employee.name.isNotBlank()) {
        Faint(d.employee.name + " (" + d.employee.code + ")")
    }
    Faint(Dates.range(r.startDate, r.endDate))
    if (r.purpose.isNotBlank()) Text(r.purpose)
    TotalsBar(label = "Estimated", amount = r.totalEstimate)
}

@Composable
internal fun LazyItemScope.tripEstimatesItem(d: TripDetail, r: TripRequest) {
    Section(title = "Estimates") {
        // Each estimate line is followed by its own violations. Request-level violations come
        // last, after all lines.
        d.estimates.forEach { e ->
            KeyValue(
                label = TravelLabels.category(e.category) +
                    (e.quantity?.let { " × $it" } ?: ""),
                value = rupees(e.amount),
            )
            ViolationLines(e.violations)
        }
        ViolationLines(r.violations)
    }
}

@Composable
internal fun LazyItemScope.tripApprovalsItem(d: TripDetail) {
    Section(title = "Approval trail") {
        // Only steps flagged current are listed, and no acted-at time is passed.
        d.approvals.filter { it.current }.forEach { step ->
            ApprovalLine(step.name, step.approverName, step.status, step.actedByName, null, step.comment)
        }
    }
}

@Composable
internal fun LazyItemScope.tripBlockersItem(d: TripDetail) {
    // All blocker messages share one danger callout, one message per line.
    Callout(d.blockers.joinToString("\n") { it.message }, Tone.Danger)
}

// Loads the advance rows and travel configuration, then lays out the list and the
// "new advance" action button.
@Composable
fun AdvancesScreen(nav: NavHostController) {
    // The loader returns rows and configuration as a pair. If the rows fail to load, the whole
    // load fails; the configuration may come back as null.
    val data = rememberX("x-advances") {
        val rows = repo.call { advances() }
        // A failed configuration load only hides the balance card.
        val config = runCatching { repo.call { travelConfig() } }.getOrNull()
        rows to config
    }
    Box(Modifier.fillMaxSize()) {
        LoadView(data) { (rows, config) ->
            if (config != null) {
                item {
                    AppCard {
                        TotalsBar("Outstanding balance", config.balance.outstanding)
                        if (config.balance.recoveryDue > 0L) {
                            KeyValue("Due for recovery", rupees(config.balance.recoveryDue))
                        }
                    }
                }
            }
            if (rows.isEmpty()) {
                item { Empty() }
            }
            // Each row opens its advance detail by id.
            items(rows, key = { it.id }) { a ->
                AdvanceRowItem(a) { nav.navigate(XRoutes.advance(a.id)) }
            }
            // Room for the floating button at the bottom end.
            item { Spacer(Modifier.height(80.dp)) }
        }
        ExtendedFloatingActionButton(
            onClick = { nav.navigate(XRoutes.ADVANCE_NEW) },
            icon = { Icon(Icons.Default.Add, null) },
            text = { Text("New advance") },
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
        )
    }
}

//region — advance form (standalone — travel advances ride the trip request)

@Composable
fun AdvanceFormScreen(nav: NavHostController) {
    // Standalone advance form. It creates the advance, submits it at once, then returns to the
    // previous screen.
    val x = expenseModule()
    val scope = rememberCoroutineScope()
    val snack = LocalSnackbar.current
    var purpose by remember { mutableStateOf("") }
    var amt by remember { mutableStateOf("") }
    var needed by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Faint("For a trip, ask for the advance on the travel request instead — it is approved with the trip.")
        OutlinedTextField(purpose, { purpose = it.take(500) }, label = { Text("Purpose") }, modifier = Modifier.fillMaxWidth())
        AmountField("Amount", amt, { amt = it })
        DateField("Needed by (optional)", needed, { needed = it }, minIso = todayIso())
        err?.let { Callout(it, Tone.Danger) }
        BusyButton("Submit request", busy) {
            // The amount is parsed as a decimal number and rounded to hundredths, so "1250.5"
            // becomes 125050. Purpose and the date are not checked here.
            val amount = amt.toDoubleOrNull()
            if (amount == null) {
                err = "Enter a valid amount"
            } else {
                scope.launch {
                    busy = true
                    // err is cleared only when a valid amount launches the request. An invalid
                    // amount replaces any earlier message.
                    err = null
                    try {
                        val id = x.repo.call { createAdvance(AdvanceInput(purpose.trim(), Math.round(amount * 100), needed.ifBlank { null })) }
                        x.repo.call { submitAdvance(id) }
                        // showSnackbar suspends until the snackbar is dismissed or times out, so
                        // the form stays open until then before popping back.
                        snack.showSnackbar("Advance requested")
                        nav.popBackStack()
                    } catch (e: Exception) {
                        // Any exception, including one from submitAdvance after creation
                        // succeeded, shows its raw message. An exception without a message hides
                        // the callout.
                        err = e.message
                    } finally {
                        busy = false
                    }
                }
            }
        }
    }
}
//endregion

@Composable
fun AdvanceScreen(nav: NavHostController, id: String) {
    // Detail for one advance. Once it has loaded, a submit button overlays the list only for draft
    // or sent-back advances.
    val x = expenseModule()
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current
    val data = rememberX("x-advance", id) { repo.call { advance(id) } }
    LoadView(data) { d -> advanceBody(d) }
    // Nothing below is composed until the advance has loaded.
    val d = data.data ?: return
    // Only drafts and sent-back advances can be (re)submitted.
    if (d.advance.status == "draft" || d.advance.status == "sent_back") {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            Button(
                onClick = {
                    scope.act(snackbar, "Submitted for approval") {
                        x.repo.call { submitAdvance(id) }
                        data.reload()
                    }
                },
                modifier = Modifier.navigationBarsPadding().padding(16.dp)
            ) { Text("Submit for approval") }
        }
    }
}

/**
 * Reuses the list-row card as the header, with no click action.
 */
fun LazyListScope.advanceBody(d: AdvanceDetail) {
    val a = d.advance
    item { AdvanceRowItem(a) }
    // Movements and approvals each add an item only when present.
    if (d.transactions.isNotEmpty()) item { AdvanceMovements(d) }
    if (d.approvals.isNotEmpty()) item { AdvanceApprovalTrail(d) }
    // Leaves room for the bottom submit button.
    item { Spacer(Modifier.height(80.dp)) }
}

// Composables that render one advance row and the detail sections (movements
// and approval trail) used by the advance body list.
@Composable
private fun AdvanceRowItem(a: AdvanceRow, onClick: (() -> Unit)? = null) {
    // onClick stays null when the row is only displayed, as in advanceBody.
    AppCard(onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(a.purpose, style = MaterialTheme.typography.titleLarge)
                // listOfNotNull drops a missing number, employee or date. A row with only a number
                // therefore shows just the number.
                Faint(listOfNotNull(
                    a.number, a.employeeName,
                    a.neededBy?.let { "needed by ${Dates.format(it)}" }
                ).joinToString(" · "))
            }
            Chip(TravelLabels.advanceStatus(a.status), travelTone(a.status))
        }
        TotalsBar("Requested", a.amount)
        // Each amount line appears only when above zero, and outstanding is shown in bold.
        if (a.issuedAmount > 0) KeyValue("Issued", rupees(a.issuedAmount))
        if (a.appliedAmount > 0) KeyValue("Applied to reports", rupees(a.appliedAmount))
        if (a.repaidAmount > 0) KeyValue("Repaid", rupees(a.repaidAmount))
        if (a.outstanding > 0) KeyValue("Outstanding", rupees(a.outstanding), bold = true)
    }
}

// ── Movements + approvals ────────────────────────────────────────────────

@Composable
private fun LazyItemScope.AdvanceMovements(d: AdvanceDetail) {
    Section("Movements") {
        d.transactions.forEach {
            // A report number is appended only when present, giving date · kind · number.
            KeyValue("${Dates.format(it.date)} · ${it.kind}" +
                (it.reportNumber?.let { n -> " · $n" } ?: ""), rupees(it.amount))
        }
    }
}

@Composable
private fun LazyItemScope.AdvanceApprovalTrail(d: AdvanceDetail) {
    // Only current steps are shown, as in the trip approval trail.
    val current = d.approvals.filter { it.current }
    Section("Approval trail") {
        current.forEach {
            ApprovalLine(it.name, it.approverName, it.status, it.actedByName,
                actedAt = null, comment = it.comment)
        }
    }
}

// Validates the travel form fields, converts the estimate rows and the advance
// amount, and launches the submission coroutine.
private fun submitTravelForm(
    total: Long,
    estimates: SnapshotStateList<EstimateDraft>,
    scope: CoroutineScope,
    name: MutableState<String>,
    purpose: MutableState<String>,
    from: MutableState<String>,
    to: MutableState<String>,
    end: MutableState<String>,
    start: MutableState<String>,
    error: MutableState<String?>,
    mode: MutableState<String>,
    advance: MutableState<String>,
    advanceBy: MutableState<String>,
    module: ExpenseModule,
    nav: NavHostController,
    snackbar: SnackbarHostState,
    busy: MutableState<Boolean>,
    submitNow: MutableState<Boolean>,
) {
    // These checks differ from TravelFormScreen's inline ones. Cities are required, date validity
    // is not checked, and the estimated total must be above zero.
    error.value = when {
        name.value.isBlank() || purpose.value.isBlank() ||
            from.value.isBlank() || to.value.isBlank() ->
            "Fill in the trip name, purpose and cities."
        end.value < start.value -> "The trip ends before it starts."
        total <= 0L -> "Add the estimated costs."
        else -> null
    }
    if (error.value != null) return
    scope.launch {
        // Estimate lines that do not parse or are not above zero are dropped silently, and such an
        // advance becomes null. For example, advance "0" with a date sends no advance but keeps
        // the date.
        submitTravelRequest(
            module, nav, snackbar, busy,
            TravelRequestInput(
                name.value.trim(), purpose.value.trim(), from.value.trim(),
                to.value.trim(), start.value, end.value, mode.value,
                estimates.mapNotNull { e ->
                    Money.parseRupees(e.amount)?.takeIf { it > 0L }
                        ?.let { EstimateInput(e.category, it) }
                },
                Money.parseRupees(advance.value)?.takeIf { it > 0L },
                advanceBy.value.takeIf { it.isNotBlank() },
            ),
            submitNow, error,
        )
    }
}

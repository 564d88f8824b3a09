/*
 * Jetpack Compose screens for an employee's pay: a tabbed PayScreen switches between a payslip
 * list, a per-financial-year tax statement and a per-year investment declaration with proof
 * uploads, and a separate screen shows one payslip with PDF actions. Each view loads its data with
 * rememberLoad running a session.api request, and LoadView turns the loaded value into lazy list
 * items. User actions run through scope.act with the screen's snackbar and a busy flag that
 * disables the triggering buttons while a request is running. The chosen financial year is held as
 * the ISO string of that year's start date and is passed down to the tax and declaration views.
 * The declaration form rebuilds its editable maps whenever a new Declaration arrives.
 */
package com.norvorix.finance.ui.pay

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.UploadFile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.norvorix.core.Dates
import com.norvorix.core.Money
import com.norvorix.core.data.remote.Declaration
import com.norvorix.core.data.remote.FileDownload
import com.norvorix.core.data.remote.Proof
import com.norvorix.core.data.remote.SlipLine
import com.norvorix.core.data.remote.TaxStatement
import com.norvorix.core.data.remote.flag
import com.norvorix.core.data.remote.paise
import com.norvorix.core.device.Files
import com.norvorix.core.ui.common.AppCard
import com.norvorix.core.ui.common.BusyButton
import com.norvorix.core.ui.common.Callout
import com.norvorix.core.ui.common.Empty
import com.norvorix.core.ui.common.Faint
import com.norvorix.core.ui.common.LoadView
import com.norvorix.core.ui.common.LocalSnackbar
import com.norvorix.core.ui.common.Section
import com.norvorix.core.ui.common.Tone
import com.norvorix.core.ui.common.act
import com.norvorix.core.ui.common.rememberLoad
import com.norvorix.finance.AppContainer
import com.norvorix.finance.ui.common.container
import java.time.LocalDate
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** Max size for a proof file we'll upload. */
const val MAX_PROOF_BYTES = 1_048_576

/** Tax amount fields, keyed by field name, with their labels. */
private val AMOUNTS: List<Pair<String, String>> = listOf(
    "sec80C" to "80C (PF, PPF, ELSS, LIC, tuition…)",
    "sec80CCD1B" to "80CCD(1B) NPS (own)",
    "sec80D" to "80D health insurance (self & family)",
    "sec80DParents" to "80D health insurance (parents)",
    "sec24b" to "24(b) home-loan interest",
    "sec80E" to "80E education-loan interest",
    "sec80G" to "80G donations",
    "sec80TTA" to "80TTA savings interest",
    "rentPaid" to "Rent paid (year)",
    "otherDeductions" to "Other deductions",
    "previousEmployerIncome" to "Previous employer: salary",
    "previousEmployerTds" to "Previous employer: TDS",
    "previousEmployerPt" to "Previous employer: professional tax",
    "otherIncome" to "Other income",
)

/** Yes/no tax flags, keyed by field name, with their labels. */
private val FLAGS: List<Pair<String, String>> = listOf(
    "metro" to "I live in a metro city (HRA 50%)",
    "selfSenior" to "I am a senior citizen",
    "parentsSenior" to "My parents are senior citizens",
)

/** Download a payslip and either open it or, when asked or when opening fails, share it. */
suspend fun downloadPayslip(context: Context, c: AppContainer, runId: String, month: String, share: Boolean) {
    // The request returns the PDF bytes together with a server-supplied file name, which is used
    // when the month string is too short to name the file.
    val file: FileDownload = c.session.api { payslipPdf(runId) }
    // Name by month when we have one.
    val name = if (month.length >= 7) "payslip-${month.take(7)}.pdf" else file.fileName
    // A month string of ten characters contributes only its first seven to the name. Writing to
    // the cache touches the disk, so it runs on the IO dispatcher before the file is opened or
    // shared.
    val saved = withContext(Dispatchers.IO) { Files.saveToCache(context, name, file.bytes) }
    // The order of the check matters: with share true the viewer is never tried. Otherwise
    // Files.open is tried first, and a false result falls through to the share sheet.
    if (share || !Files.open(context, saved, "application/pdf")) {
        Files.share(context, saved, "application/pdf", "Share payslip")
    }
}

/**
 * Top-level pay screen with three tabs that share one financial-year selection.
 */
@Composable
fun PayScreen(nav: NavHostController) {
    // The selected tab survives configuration changes through rememberSaveable. 0 is Payslips, 1
    // is Tax and 2 is Declarations.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // current is the start date of the financial year that contains today. It sets both the
    // default selection and the range of chips.
    val current = Dates.fyStart(Dates.today())
    // The year is stored as the LocalDate's ISO string, so it can be saved and later fed to
    // LocalDate.parse in the declaration form. The same string keys the tax and declaration loads.
    var fy by rememberSaveable { mutableStateOf(current.toString()) }
    Column(Modifier.fillMaxSize()) {
        PrimaryTabRow(selectedTabIndex = tab) {
            listOf("Payslips", "Tax", "Declarations").forEachIndexed { i, s -> Tab(selected = tab == i, onClick = { tab = i }, text = { Text(s) }) }
        }
        // Only the Tax and Declarations tabs depend on a year, so the chip row is hidden on
        // Payslips. The chosen fy is kept when switching tabs.
        if (tab != 0) {
            Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The current financial year and the two before it
                val years = (0..2).map { current.minusYears(it.toLong()) }
                // A chip is shown as selected by comparing its date string with fy, so the chips
                // are the current start date and the same date minus one and minus two years.
                years.forEach { date -> FilterChip(selected = fy == date.toString(), onClick = { fy = date.toString() }, label = { Text(Dates.fyLabel(date)) }) }
            }
        }
        // Declarations is wrapped in key(fy), so a year change discards its whole subtree
        // (remembered form maps, busy flags, picker state) instead of reusing it for the new year.
        // TaxStatementView needs no wrapper because its load is already keyed by fy.
        when (tab) {
            0 -> Payslips(nav)
            1 -> TaxStatementView(fy)
            else -> key(fy) { Declarations(fy) }
        }
    }
}

@Composable
private fun Payslips(nav: NavHostController) {
    // Keyed load: the slip list is fetched once per "payslips" key through the session's API.
    val data = rememberLoad("payslips") { session.api { payslips() } }
    // When the list is empty, one placeholder item is emitted and items adds nothing, so the empty
    // text stands alone.
    LoadView(data) { slips ->
        if (slips.isEmpty()) item { Empty("No payslips posted yet.") }
        // Keying by runId keeps each card's identity stable if the order of slips changes between
        // loads.
        items(slips, key = { it.runId }) { s ->
            Card(Modifier.fillMaxWidth().clickable { openPayslipAction(nav, s) }) {
                Column(Modifier.padding(20.dp)) {
                    Text(s.label, style = MaterialTheme.typography.titleSmall)
                    Text("Net paid", style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(Money.format(s.netPay), style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/** Loads one payslip and lists its attendance, earnings, deductions and net pay. */
@Composable
fun PayslipScreen(runId: String, label: String, month: String) {
    val context = LocalContext.current
    val c = container()
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current
    val busy = remember { mutableStateOf(false) }
    // runId is part of the load key, so the loaded slip is tied to the run this screen was opened
    // for.
    val data = rememberLoad("payslip", runId) { session.api { fetchPayslip(runId) } }
    LoadView(data) { p ->
        item {
            // A "· LOP" part is appended only when lopDays is above zero. Zero loss-of-pay leaves
            // just the paid-days text.
            Faint("Days paid ${Dates.number(p.attendance.daysPaid)} of ${Dates.number(p.attendance.daysInMonth)}" +
                    if (p.attendance.lopDays > 0.0) " · LOP ${Dates.number(p.attendance.lopDays)}" else "")
        }
        // The earnings total shown is gross plus reimbursements, not gross alone.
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
        // One busy state per screen is shared by both action buttons, so starting either request
        // disables open and share together.
        item { payslipItem(scope, snackbar, context, c, runId, month, busy) }
    }
}

private fun isPayslipBusy(busy: MutableState<Boolean>): Boolean {
    return busy.value
}

private fun setPayslipBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

@Composable
private fun Lines(title: String, rows: List<SlipLine>, total: Long) {
    // LinesContent lays out inside the card's column.
    AppCard { LinesContent(title, rows, total) }
}

/**
 * Everything arrives as parameters. busy is read on each recomposition, so both buttons enable
 * again once act resets it.
 */
@Composable
private fun LazyItemScope.payslipItem(
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    context: Context,
    c: AppContainer,
    runId: String,
    month: String,
    busy: MutableState<Boolean>,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Both actions are disabled while a request is running.
        val enabled = !isPayslipBusy(busy)
        // The click lambdas are remembered on their inputs, so the buttons get the same instance
        // across recompositions. busy is left out of the keys because it is a state holder that is
        // read when the click runs, not a captured value.
        val onOpen = remember(scope, snackbar, context, c, runId, month) {
            {
                openPayslip(scope, snackbar, busy, context, c, runId, month)
            }
        }
        Button(
            onClick = onOpen,
            modifier = Modifier.weight(1f).heightIn(min = 52.dp),
            enabled = enabled,
        ) {
            Icon(Icons.Outlined.Description, contentDescription = null)
            Spacer(Modifier.width(6.dp))
            // This label reads "Downloading…" whichever action started the request. Share keeps
            // its fixed label.
            Text(if (isPayslipBusy(busy)) "Downloading…" else "Open PDF")
        }
        val onShare = remember(scope, snackbar, context, c, runId, month) {
            {
                sharePayslip(scope, snackbar, busy, context, c, runId, month)
            }
        }
        OutlinedButton(
            onClick = onShare,
            modifier = Modifier.weight(1f).heightIn(min = 52.dp),
            enabled = enabled,
        ) {
            Icon(Icons.Outlined.Share, contentDescription = null)
            Spacer(Modifier.width(6.dp))
            Text("Share")
        }
    }
}

private fun openPayslip(
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    busy: MutableState<Boolean>,
    context: Context,
    c: AppContainer,
    runId: String,
    month: String,
) {
    // Wraps the download in act with the shared snackbar. setPayslipBusy is passed as the setBusy
    // callback, which is how the buttons learn that a request is in flight.
    scope.act(snackbar, setBusy = { setPayslipBusy(busy, it) }, block = openPayslipBlock(context, c, runId, month))
}

private fun sharePayslip(
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    busy: MutableState<Boolean>,
    context: Context,
    c: AppContainer,
    runId: String,
    month: String,
) {
    // Identical to openPayslip apart from the block, so both actions share busy handling and
    // snackbar reporting.
    scope.act(snackbar, setBusy = { setPayslipBusy(busy, it) }, block = sharePayslipBlock(context, c, runId, month))
}

/** Open the payslip PDF in a viewer (shared when no app can show it). */
private fun openPayslipBlock(context: Context, c: AppContainer, runId: String, month: String): suspend () -> Unit =
    { openPayslipPdf(context, c, runId, month) }

/** Share the payslip PDF. */
private fun sharePayslipBlock(context: Context, c: AppContainer, runId: String, month: String): suspend () -> Unit =
    { sharePayslipPdf(context, c, runId, month) }

// Card body for a pay slip section: header, one merged row per line, then the total.
@Composable
private fun ColumnScope.LinesContent(title: String, rows: List<SlipLine>, total: Long) {
    // Header row: the title takes the remaining width and the Amount caption sits at the end,
    // above the column of amounts.
    Row {
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        Faint("Amount")
    }
    HorizontalDivider()
    // Lines are drawn in the order given. An empty list leaves only the header, the two dividers
    // and the total.
    rows.forEach { l ->
        Row(Modifier.semantics(mergeDescendants = true) {}) {
            Text(l.name, Modifier.weight(1f)); Text(Money.format(l.amount, false))
        }
    }
    HorizontalDivider()
    // total comes from the caller rather than being summed from rows here.
    Row(Modifier.semantics(mergeDescendants = true) {}) {
        Text("Total", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
        Text(Money.format(total, false), fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun TaxStatementView(fy: String) {
    // Keyed by fy, so picking another year chip loads that year's statement.
    val state = rememberLoad("tax", fy) { session.api { taxStatement(fy) } }
    LoadView(state) { d -> taxContent(d) }
}

// Tax section of the pay list: the tax computation lines, TDS and balance.
// Each row merges its descendants so accessibility services read it as one unit.
private fun LazyListScope.taxContent(d: TaxStatement) {
    // The salary table is one lazy item; the computation, when present, is a second item.
    item { taxContentItem(d) }
    // When the statement has no tax data, the whole computation section is left out, while the
    // salary table above always shows.
    d.tax?.let { t ->
        item {
            // The heading names the form and the tax year as the statement itself reports them.
            Section("Tax computation (${t.form} Part B, ${t.taxYear})") {
                AppCard {
                    // Computation lines keep the server's order. TDS deducted follows them, and
                    // the balance comes after a divider.
                    t.computation.lines.forEach { l ->
                        Row(Modifier.semantics(mergeDescendants = true) {}) {
                            Text(l.label, Modifier.weight(1f))
                            Text(Money.format(l.amount, false))
                        }
                    }
                    Row(Modifier.semantics(mergeDescendants = true) {}) {
                        Text("TDS deducted", Modifier.weight(1f))
                        Text(Money.format(t.tdsDeducted, false))
                    }
                    HorizontalDivider()
                    Row(Modifier.semantics(mergeDescendants = true) {}) {
                        Text("Balance tax", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                        // The balance uses Money.format's default form, while the other amounts in
                        // this card pass false.
                        Text(Money.format(t.balance), fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }
}

// Salary section of the tax statement: a header row, one row per month and a totals row.
@Composable
private fun LazyItemScope.taxContentItem(d: TaxStatement) {
    Section("Salary this year") {
        // With no months, only the Empty message shows; neither the header nor the totals row is
        // drawn.
        if (d.months.isEmpty()) {
            Empty("No posted payroll in this year yet.")
        } else {
            AppCard {
                // Three equal-weight columns, so the header lines up with every month row and with
                // the totals row.
                Row {
                    Text("Month", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                    Text("Gross", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                    Text("Net", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                }
                d.months.forEach { m ->
                    // Each row is read out as a single item by accessibility services.
                    Row(Modifier.semantics(mergeDescendants = true) {}) {
                        Text(m.label, Modifier.weight(1f))
                        Text(Money.format(m.gross, false), Modifier.weight(1f))
                        Text(Money.format(m.netPay, false), Modifier.weight(1f))
                    }
                }
                HorizontalDivider()
                // Totals are read from d.totals, not summed from the month rows above.
                Row(Modifier.semantics(mergeDescendants = true) {}) {
                    Text("Total", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                    Text(Money.format(d.totals.gross, false), Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                    Text(Money.format(d.totals.netPay, false), Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

@Composable
private fun Declarations(fy: String) {
    // The load is keyed by fy, and the caller's key(fy) wrapper means a year change also starts
    // from fresh UI state.
    val data = rememberLoad("declarations", fy) { session.api { fetchDeclaration(fy) } }
    LoadView(data) { decl ->
        if (decl.taxRegime == "new") {
            // The regime note appears only when taxRegime is exactly the string "new". Any other
            // value shows nothing.
            item {
                Text(
                    "You're on the new regime, which allows very few deductions " +
                        "(80CCD(2) and 80CCH have a small space). Changing run-by-run " +
                        "makes it messy — talk to your employer if this isn't right.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.tertiary
                )
            }
        }
        // The same verified flag locks the form fields, hides the save button and removes proof
        // upload and delete.
        if (decl.verified) {
            item {
                Text(
                    "Declaration verified by employer — contact your employer to change it.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }
        // The item key carries updatedAt, so a save that returns a newer declaration gives the
        // form a new key, and its remembered state is rebuilt from the new values.
        item(key = "form-${decl.updatedAt}") {
            // A successful save replaces the loaded value with the server's response instead of
            // refetching.
            DeclarationForm(fy, decl, onSaved = { data.data = it })
        }
        // A proof change calls reload, which fetches the declaration again so the proof list
        // matches the server.
        item { Proofs(fy, decl, onChanged = { data.reload() }) }
    }
}

/**
 * Makes editable copies of the declaration's values and hands them, with the save plumbing, to
 * DeclarationFormContent.
 */
@Composable
private fun DeclarationForm(fy: String, decl: Declaration, onSaved: (Declaration) -> Unit) {
    val c = container()
    val scope = rememberCoroutineScope()
    val snack = LocalSnackbar.current
    val locked = decl.verified

    // Each AMOUNTS key gets text seeded from its stored paise through Money.toInput. The map is
    // rebuilt whenever decl changes, which drops any unsaved edits.
    val amounts = remember(decl) {
        mutableStateMapOf<String, String>().apply {
            AMOUNTS.forEach { (key, _) -> put(key, Money.toInput(decl.values.paise(key))) }
        }
    }
    // Flags are seeded from decl.values.flag for every FLAGS key and are rebuilt on the same decl
    // changes.
    val flags = remember(decl) {
        mutableStateMapOf<String, Boolean>().apply {
            FLAGS.forEach { (key, _) -> put(key, decl.values.flag(key)) }
        }
    }
    // busy is not keyed on decl, so a save in progress keeps its flag when decl is replaced.
    val busy = remember { mutableStateOf(false) }

    // Keys whose entered amount does not parse as rupees; saving is blocked while any remain.
    val invalid = amounts.filterValues { v -> Money.parseRupees(v) == null }.keys

    Section("Investment declaration") {
        // Locked forms skip this guidance; the verified note above the form covers that case.
        if (!locked) {
            Text(
                "Declare what you expect to claim; proofs verify it at filing time. " +
                    "Amounts are your estimate for the whole year, in rupees.",
                style = MaterialTheme.typography.bodySmall
            )
        }

        // All form state lives here and is passed down, so the content reads the same maps the
        // save button serializes. invalid is recomputed on every recomposition, so each edit
        // immediately updates the field's error outline and the save button.
        DeclarationFormContent(fy, locked, invalid, decl, amounts, flags, scope, snack, onSaved, c, busy)
    }
}

/** Declaration form content: amount fields, flag checkboxes and, unless locked, the save button. */
@Composable
fun ColumnScope.DeclarationFormContent(
    fy: String, locked: Boolean, invalid: Set<String>,
    d: Declaration, amounts: SnapshotStateMap<String, String>, flags: SnapshotStateMap<String, Boolean>,
    scope: CoroutineScope, snackbar: SnackbarHostState, onSaved: (Declaration) -> Unit, c: AppContainer,
    busyState: MutableState<Boolean>,
) {
    var busy by busyState
    // fy must be an ISO date string, as PayScreen stores it; LocalDate.parse throws on any other
    // format.
    Faint("Amounts in rupees for ${Dates.fyLabel(LocalDate.parse(fy))}.")
    // One field per AMOUNTS entry, in list order. When locked, the fields stay visible but are
    // disabled.
    for ((key, label) in AMOUNTS) {
        // For example, pasting "Rs 1,50,000.50" stores "1,50,000.50". Text that survives the
        // filter but still fails to parse is outlined through isError.
        OutlinedTextField(
            // Keep only digits, '.' and ',' while typing, capped at 16 characters.
            value = amounts[key].orEmpty(),
            onValueChange = { raw -> amounts[key] = raw.filter { it.isDigit() || it == '.' || it == ',' }.take(16) },
            label = { Text(label) }, prefix = { Text("₹") }, singleLine = true, enabled = !locked,
            isError = key in invalid,
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Decimal),
        )
    }
    for ((key, label) in FLAGS) {
        // The whole row is the toggle target with checkbox semantics. flags[key] == true treats a
        // missing key as unchecked.
        Row(Modifier.fillMaxWidth().toggleable(value = flags[key] == true, enabled = !locked,
            role = Role.Checkbox, onValueChange = { flags[key] = it }).padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // onCheckedChange is null, so the Checkbox only draws the state and each tap is
            // handled once, by the row's toggleable.
            Checkbox(checked = flags[key] == true, onCheckedChange = null, enabled = !locked)
            Spacer(Modifier.width(8.dp))
            Text(label)
        }
    }
    if (!locked) {
        // Saving is enabled only when every amount parses. Locked declarations get no button at
        // all.
        val canSave = invalid.isEmpty()
        // The payload is built at click time from the current maps. act shows "Declaration saved"
        // and drives busy, and onSaved is handed on to submitDeclaration.
        BusyButton(
            "Save declaration",
            busy = busy, enabled = canSave, busyLabel = "Saving…",
            onClick = {
                // Keep all stored keys that are not form fields; replace the amounts and flags.
                val keep = buildJsonObject {
                    // Stored keys that belong to neither list are copied through, so values the
                    // form does not edit go back unchanged.
                    for ((k, v) in d.values) if (AMOUNTS.none { it.first == k } && FLAGS.none { it.first == k }) put(k, v)
                    // Amounts that parse but are zero or less are left out rather than sent, so
                    // setting a field to 0 removes that key from the saved values.
                    for ((key, _) in AMOUNTS) Money.parseRupees(amounts[key].orEmpty())?.takeIf { m -> m > 0 }
                        ?.let { put(key, JsonPrimitive(it)) }
                    // Only true flags are written. An unchecked flag is omitted, not sent as
                    // false.
                    for ((key, _) in FLAGS) if (flags[key] == true) put(key, JsonPrimitive(true))
                }
                scope.act(snackbar, "Declaration saved", { busy = it }) { submitDeclaration(c, fy, keep, onSaved) }
            },
        )
    }
}

@Composable
private fun Proofs(fy: String, d: Declaration, onChanged: () -> Unit) {
    // All proof state here is local. PayScreen's key(fy) resets it when the year changes.
    val context = LocalContext.current; val c = container(); val scope = rememberCoroutineScope(); val snackbar = LocalSnackbar.current
    // section starts at 80C and survives configuration changes. The same MutableState object goes
    // to the upload call and to the section note field in the content.
    val sectionState = rememberSaveable { mutableStateOf("80C") }; var section by sectionState
    val busyState = remember { mutableStateOf(false) }; var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }; var error by errorState
    // A non-null confirmDelete holds the proof awaiting confirmation and makes the dialog show.
    val confirmState = remember { mutableStateOf<Proof?>(null) }; var confirmDelete by confirmState
    // Uploads the picked document as a proof for the selected section.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        uri ?: return@rememberLauncherForActivityResult; error = null
        // A cancelled picker gives a null uri and returns before any request. Otherwise the
        // previous error is cleared, and act routes busy and the error into local state, which the
        // content shows under the upload button.
        scope.act(snackbar, "Proof uploaded", { busy = it }, { error = it }) {
            // Files.read refuses a file over MAX_PROOF_BYTES before it is sent.
            val bytes = readPickedBytes(context, uri)
            val name = describePickedFile(context, uri).first
            // When the resolver reports no type, the generic binary type is used.
            val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
            // The whole file is sent inline as a base64 data URL, which is about a third larger
            // than the file: 1024 KB of bytes becomes roughly 1366 KB of text.
            val data = "data:$mime;base64," + Base64.getEncoder().encodeToString(bytes)
            c.session.api { addPickedProof(fy, name, data, sectionState) }
            // onChanged runs only after the add call returns, and it reloads the declaration so
            // the new proof is listed.
            onChanged()
        }
    }
    Section("Proofs (optional)") {
        // Picking a section also clears any upload error.
        PickerField("Section", section, sectionLabels) { section = it; error = null }
        proofsSectionContent(d, sectionState, picker, scope, snackbar, c, context, confirmState, busyState, errorState)
    }
    // Confirming clears confirmDelete inside the act block, before deleteProofAndNotify runs. The
    // busy and error callbacks are empty, so only the snackbar reports the outcome.
    confirmDelete?.let { p ->
        AlertDialog(onDismissRequest = { confirmDelete = null },
            confirmButton = { TextButton(onClick = { scope.act(snackbar, "Proof deleted", {}, {}) { confirmDelete = null; deleteProofAndNotify(c, onChanged, p) } }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { confirmDelete = null }) { Text("Cancel") } },
            title = { Text("Delete proof?") }, text = { Text(p.fileName) })
    }
}

/** Proof sections a file can be filed under. */
private val sectionLabels = listOf("80C", "80CCD(1B)", "80D", "24(b)", "80E", "80G", "80TTA", "HRA")

/** A read-only field that picks one of [options]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PickerField(label: String, value: String, options: List<String>, onPick: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    // Tapping the anchored field toggles open. The field is read-only, so the menu is the only way
    // to change the value.
    ExposedDropdownMenuBox(expanded = open, onExpandedChange = { open = it }) {
        OutlinedTextField(
            value = value, onValueChange = {}, readOnly = true, label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = open) },
            modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
        )
        ExposedDropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Choosing an option reports it and closes the menu; the current value is not
            // highlighted.
            options.forEach { o -> DropdownMenuItem(text = { Text(o) }, onClick = { onPick(o); open = false }) }
        }
    }
}

/** Proofs section content: uploaded files, plus upload controls while the declaration is unverified. */
@Composable private fun ColumnScope.proofsSectionContent(
    d: Declaration, section: MutableState<String>,
    picker: ManagedActivityResultLauncher<Array<String>, *>,
    scope: CoroutineScope, snackbar: SnackbarHostState,
    c: AppContainer, context: Context,
    confirmDelete: MutableState<Proof?>,
    busy: MutableState<Boolean>, error: MutableState<String?>,
) {
    // Existing proofs: open or remove.
    d.proofs.forEach { p ->
        AppCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Opening a proof goes through act with only the snackbar, so no busy flag guards
                // repeated taps.
                TextButton(
                    onClick = { scope.act(snackbar) { openProof(c, context, p) } },
                    modifier = Modifier.weight(1f),
                ) {
                    // The size is rounded up to whole KB: 1 byte shows 1 KB, 1024 bytes show 1 KB
                    // and 1025 bytes show 2 KB.
                    Text(
                        "${p.section} · ${p.fileName} (${(p.bytes + 1023) / 1024} KB)",
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // Delete is offered only before verification. The tap only records the proof, and
                // Proofs then shows the confirm dialog.
                if (!d.verified) {
                    IconButton(onClick = { confirmDelete.value = p }) {
                        Icon(Icons.Outlined.Delete,
                            contentDescription = "Remove ${p.fileName}")
                    }
                }
            }
        }
    }
    if (!d.verified) {
        // This field edits the same state as the Section picker above, so typed text, cut to 40
        // characters, replaces the picked value.
        OutlinedTextField(
            value = section.value,
            onValueChange = { section.value = it.take(40) },
            label = { Text("Section note") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        // The picker is limited to these three MIME types, matching the hint below. busy disables
        // the button while an upload runs.
        OutlinedButton(
            onClick = { picker.launch(arrayOf("application/pdf", "image/jpeg", "image/png")) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            enabled = !busy.value,
        ) {
            Icon(Icons.Outlined.UploadFile, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text(if (busy.value) "Uploading…" else "Choose photo or PDF")
        }
        Faint("PDF, JPEG or PNG, up to 1024 KB")
        // The upload error shows only while the declaration is unverified, below the upload
        // controls.
        error.value?.let { Callout(it, Tone.Danger) }
    }
}

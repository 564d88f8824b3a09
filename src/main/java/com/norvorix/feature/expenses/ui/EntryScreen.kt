/*
 * Builds the add-or-edit form for one expense of a report and hands a checked input to a save
 * routine. Config is always loaded, while the entry itself is fetched only when an entryId is
 * given and the report id lacks the ExpenseOp.LOCAL prefix. The form fields start from defaults
 * and are filled by a LaunchedEffect, from the loaded entry if there is one and otherwise from
 * what was parsed off an attached receipt draft. Scalar fields live in saveable state, and item,
 * attendee and allocation rows live in state lists of row objects whose properties are edited in
 * place. On save, type and amount are checked, the rows are mapped to input types, and
 * EntrySaveRoutine runs in the screen's coroutine scope with the busy and errors state it can
 * write back.
 */
package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.norvorix.core.Money
import com.norvorix.core.data.remote.ApiException
import com.norvorix.core.ui.common.AppCard
import com.norvorix.core.ui.common.BusyButton
import com.norvorix.core.ui.common.Callout
import com.norvorix.core.ui.common.DateField
import com.norvorix.core.ui.common.Faint
import com.norvorix.core.ui.common.LocalSnackbar
import com.norvorix.core.ui.common.Tone
import com.norvorix.core.ui.common.act
import com.norvorix.core.ui.common.todayIso
import com.norvorix.feature.expenses.data.AllocationInput
import com.norvorix.feature.expenses.data.AttendeeInput
import com.norvorix.feature.expenses.data.EntryInput
import com.norvorix.feature.expenses.data.EntryRow
import com.norvorix.feature.expenses.data.ExpenseConfig
import com.norvorix.feature.expenses.data.ItemisationInput
import com.norvorix.feature.expenses.data.PaymentTypes
import com.norvorix.feature.expenses.local.ExpenseOp
import com.norvorix.feature.expenses.local.LocalReceipt
import kotlinx.coroutines.launch

/**
 * Adds or edits one expense of a report: type, date, amount, merchant, payment type, a receipt
 * from capture or the inbox, itemisation, attendees, cost-centre split and justification. A
 * report that exists only on this phone ("local:") gets its entry queued.
 */
@Composable
fun EntryScreen(nav: NavHostController, reportId: String, entryId: String?, receipt: String?) {
    val x = expenseModule()
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current
    // Local reports skip the entry fetch below and show the "saved on this phone" callout instead.
    val local = reportId.startsWith(ExpenseOp.LOCAL)
    val cfgState = rememberX("x-config") { repo.call { config() } }
    // Fetched only when editing an entry of a non-local report; for a new expense or a local
    // report existingState is null and the form starts from defaults.
    val existingState = if (entryId != null && !local) rememberX("x-entry", reportId, entryId) {
        // The loaded report's entries are searched by id; if none matches, a 404 ApiException is
        // thrown instead of yielding a null entry.
        repo.call { EntryReportLoader(reportId).load(this) }.entries.firstOrNull { it.id == entryId }
            ?: throw ApiException(404, "not_found", "Expense not found")
    } else null
    // existing stays null until data is present; the LaunchedEffect below is keyed on it, so it
    // runs again once the entry arrives.
    val existing = existingState?.data

    // A receipt handed back by capture (mode "entry") arrives through the saved state.
    val handed by (nav.currentBackStackEntry?.savedStateHandle?.getStateFlow<String?>("receipt", null)
        ?.collectAsState() ?: remember { mutableStateOf<String?>(null) })
    // Drafts are the local receipts as observed state; they serve both the attached-receipt lookup
    // and the check for inbox receipts.
    val drafts by x.drafts.value.collectAsState()
    // A receipt id handed back through savedStateHandle wins over the route argument, e.g. route
    // receipt "r1" with capture returning "r2" attaches "r2".
    val receiptId = handed ?: receipt
    // Null when no id is given or no current draft has that id.
    val attached = receiptId?.let { id -> drafts.firstOrNull { it.id == id } }

    // rememberSaveable keeps these values across configuration changes; typeId starts blank, which
    // the save check rejects until a type is picked.
    var typeId by rememberSaveable { mutableStateOf("") }
    var date by rememberSaveable { mutableStateOf(todayIso()) }
    var amount by rememberSaveable { mutableStateOf("") }
    var merchant by rememberSaveable { mutableStateOf("") }
    var paymentType by rememberSaveable { mutableStateOf("out_of_pocket") }
    var justification by rememberSaveable { mutableStateOf("") }
    // These row lists use plain remember, so unlike the fields above they are not restored by
    // saved state; they are refilled only when the effect runs with an existing entry.
    val items = remember { mutableStateListOf<ItemRow>() }
    val attendees = remember { mutableStateListOf<AttendeeRow>() }
    val allocations = remember { mutableStateListOf<AllocRow>() }
    // Kept as MutableState objects, not delegated vars, so they can be passed to EntrySaveRoutine
    // and to the act callbacks, which write them.
    val busy = remember { mutableStateOf(false) }
    val errors = remember { mutableStateOf(emptyList<String>()) }

    // Fill in once from the entry being edited, or from what was read off the attached receipt.
    LaunchedEffect(existing, attached?.id) {
        // Each run overwrites what the user has typed; an existing entry takes precedence, and
        // receipt data is used only when there is none.
        val e = existing
        if (e != null) {
            // Amounts are held as text from Money.toInput and turned back into paise with
            // Money.parseRupees on save.
            typeId = e.expenseTypeId; date = e.date; amount = Money.toInput(e.amount)
            merchant = e.merchant.orEmpty(); paymentType = e.paymentType; justification = e.justification.orEmpty()
            // Each list is cleared first, so a rerun of the effect replaces the rows instead of
            // appending duplicates.
            items.clear(); e.itemisations.forEach { items += ItemRow(it.expenseTypeId, Money.toInput(it.amount), it.description.orEmpty(), it.personal) }
            attendees.clear(); e.attendees.forEach { attendees += AttendeeRow(it.kind, it.employeeId, it.name.orEmpty(), it.companyName.orEmpty()) }
            // A null percent becomes an empty text field.
            allocations.clear(); e.allocations.forEach { allocations += AllocRow(it.costCentreId, it.percent?.toString().orEmpty()) }
        } else attached?.parsed?.let { p ->
            p.amount?.let { amount = Money.toInput(it) }
            p.date?.let { date = it }
            p.merchant?.let { merchant = it }
        }
    }

    // Until config data is present a default ExpenseConfig is used; a null type means every
    // payment type is offered, no receipt threshold is shown and attendees are not required.
    val cfg = cfgState.data ?: ExpenseConfig()
    val type = cfg.type(typeId)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (local) Callout("This report is saved on this phone; the expense is sent with it.")
        // Only regularTypes are offered, here and for item lines.
        Picker("Expense type", cfg.regularTypes.map { it.id to it.name }, typeId, { typeId = it })
        DateField("Date", date, { date = it }, maxIso = todayIso())
        AmountField("Amount", amount, { amount = it })
        // Merchant text is cut to 200 characters as it is typed; the other free-text fields below
        // do the same.
        OutlinedTextField(merchant, { merchant = it.take(200) }, label = { Text("Merchant") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // Payment types are narrowed to the chosen type's allowedPaymentTypes; with no type
        // chosen, all of PaymentTypes.ALL is offered.
        Picker(
            "Paid with",
            PaymentTypes.ALL.filter { type == null || it in type.allowedPaymentTypes }.map { it to PaymentTypes.label(it) },
            paymentType, { paymentType = it },
        )

        // Receipt: the one attached here, one already on the entry, or a way to add one.
        when {
            // A newly attached receipt is shown ahead of any receipt already on the entry; for
            // those, only the first file name is shown.
            attached != null -> Faint("Receipt: ${attached.fileName}")
            existing?.receipts?.isNotEmpty() == true -> Faint("Receipt: ${existing.receipts.first().fileName}")
            else -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton({ nav.navigate(XRoutes.capture("entry")) }) { Text("Scan a receipt") }
                // Offered only if at least one draft is in the INBOX state; it opens the report
                // picker with purpose "inbox" and this report's id as ref.
                if (drafts.any { it.state == LocalReceipt.INBOX }) {
                    OutlinedButton({ nav.navigate(XRoutes.pickReport("inbox", reportId)) }) { Text("From captured receipts") }
                }
            }
        }
        // Only a note; the save check below tests just the type and the amount.
        type?.receiptRequiredAbove?.let { Faint("A receipt is needed above ${rupees(it)}.") }

        SectionTitle("Itemisation")
        // Rows are addressed by index, so Remove takes out whatever row is at position i at the
        // moment of the click.
        items.forEachIndexed { i, it ->
            AppCard {
                // Edits write straight into the row object; the list itself is not replaced.
                Picker("Type", cfg.regularTypes.map { t -> t.id to t.name }, it.typeId, { v -> it.typeId = v })
                AmountField("Amount", it.amount, { v -> it.amount = v })
                OutlinedTextField(it.description, { v -> it.description = v.take(200) }, label = { Text("Description") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(it.personal, { v -> it.personal = v }); Text("Personal")
                }
                TextButton({ items.removeAt(i) }) { Text("Remove") }
            }
        }
        // A new line starts with the expense's current type; a line left with a blank type takes
        // the expense's type at save time.
        TextButton({ items += ItemRow(typeId, "", "", false) }) { Text("+ Add a line") }

        // Also shown when rows already exist, so a loaded entry's attendees stay visible after
        // switching to a type that does not require them.
        if (type?.attendeesRequired == true || attendees.isNotEmpty()) {
            SectionTitle("Attendees")
            attendees.forEachIndexed { i, a ->
                AppCard {
                    // Kind "employee" shows the employee picker, and any other kind shows
                    // free-text name and company; new rows start as "external".
                    Picker("Who", listOf("employee" to "Employee", "external" to "Guest"), a.kind, { v -> a.kind = v })
                    if (a.kind == "employee") {
                        Picker("Employee", cfg.employees.map { it.id to it.name }, a.employeeId, { v -> a.employeeId = v })
                    } else {
                        OutlinedTextField(a.name, { v -> a.name = v.take(200) }, label = { Text("Name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                        OutlinedTextField(a.company, { v -> a.company = v.take(200) }, label = { Text("Company") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    }
                    TextButton({ attendees.removeAt(i) }) { Text("Remove") }
                }
            }
            TextButton({ attendees += AttendeeRow("external", null, "", "") }) { Text("+ Add an attendee") }
        }

        // With no cost centres in config the section is hidden, yet any allocation rows already
        // present are still mapped into the body on save.
        if (cfg.costCentres.isNotEmpty()) {
            SectionTitle("Cost centres")
            allocations.forEachIndexed { i, a ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Picker("Cost centre", cfg.costCentres.map { it.id to it.name }, a.cc, { v -> a.cc = v }, Modifier.weight(1.4f))
                    OutlinedTextField(a.percent, { v -> a.percent = v.filter { c -> c.isDigit() || c == '.' }.take(6) }, label = { Text("%") }, singleLine = true, modifier = Modifier.weight(1f))
                    TextButton({ allocations.removeAt(i) }) { Text("Remove") }
                }
            }
            TextButton({ allocations += AllocRow(null, "") }) { Text("+ Split across cost centres") }
        }

        // Violations and the justification field appear only when editing; the field shows when
        // the entry needs a justification or already has text.
        existing?.let { e ->
            ViolationLines(e.violations)
            if (e.needsJustification || !e.justification.isNullOrBlank()) {
                OutlinedTextField(justification, { justification = it.take(1000) }, label = { Text("Justification") }, minLines = 2, modifier = Modifier.fillMaxWidth())
            }
        }
        // Each validation or save error gets its own danger callout.
        errors.value.forEach { Callout(it, Tone.Danger) }

        BusyButton(if (existing != null) "Save changes" else "Save expense", busy.value, busyLabel = "Saving…") {
            // A null result means the amount text could not be parsed, which blocks the save.
            val paise = Money.parseRupees(amount)
            val problems = listOfNotNull(
                "Choose the expense type.".takeIf { typeId.isBlank() },
                "Enter a valid amount.".takeIf { paise == null },
            )
            errors.value = problems
            // The repeated paise == null test lets the compiler smart-cast paise to Long below.
            if (problems.isNotEmpty() || paise == null) return@BusyButton
            // Blank texts become null, item lines take the expense's date, an unparsable line
            // amount is sent as 0, and allocations without a chosen cost centre are dropped.
            val body = EntryInput(
                expenseTypeId = typeId, date = date, amount = paise, merchant = merchant.trim().ifBlank { null },
                paymentType = paymentType, justification = justification.trim().ifBlank { null },
                itemisations = items.map { ItemisationInput(it.typeId.ifBlank { typeId }, date, Money.parseRupees(it.amount) ?: 0L, it.description.ifBlank { null }, it.personal) },
                attendees = attendees.map { AttendeeInput(it.kind, it.employeeId, it.name.ifBlank { null }, it.company.ifBlank { null }) },
                allocations = allocations.mapNotNull { a -> a.cc?.let { AllocationInput(it, percent = a.percent.toDoubleOrNull()) } },
            )
            // Falls back from merchant to type name to "Expense"; with a blank merchant and type
            // "Meals" the label is "Meals " followed by the formatted amount.
            val label = (merchant.ifBlank { type?.name ?: "Expense" }) + " " + rupees(paise)
            scope.launch {
                // The routine gets the local flag, the existing entry and the attached draft along
                // with the busy and errors state it writes back.
                EntrySaveRoutine(local, existing, x, attached, nav, snackbar, label, reportId, body, busy, errors).save()
            }
        }
        if (existing != null) {
            // Enabled only with non-blank text while nothing is busy; after saving, the entry
            // state is reloaded so its flags are read again.
            if (existing.needsJustification) {
                OutlinedButton({
                    scope.act(snackbar, "Justification saved", { busy.value = it }) {
                        x.repo.call { justifyEntry(reportId, existing.id, justification.trim()) }
                        // existing is non-null only when existingState is, so this reloads the
                        // state the entry came from.
                        existingState.reload()
                    }
                }, enabled = justification.isNotBlank() && !busy.value, modifier = Modifier.fillMaxWidth()) { Text("Save justification only") }
            }
            // Delete shares the busy flag with the save buttons, and deleteEntryAndPop is given
            // nav along with the entry.
            TextButton({ scope.act(snackbar, "Expense deleted", { busy.value = it }) { deleteEntryAndPop(x, nav, reportId, existing) } }) {
                Text("Delete expense")
            }
        }
    }
}

package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.norvorix.core.Dates
import com.norvorix.core.ui.common.AppCard
import com.norvorix.core.ui.common.Callout
import com.norvorix.core.ui.common.DateField
import com.norvorix.core.ui.common.Faint
import com.norvorix.core.ui.common.LoadView
import com.norvorix.core.ui.common.LocalSnackbar
import com.norvorix.core.ui.common.TimeField
import com.norvorix.core.ui.common.Tone
import com.norvorix.core.ui.common.todayIso
import com.norvorix.feature.expenses.data.PerDiemComputed
import com.norvorix.feature.expenses.data.PerDiemDayInput
import com.norvorix.feature.expenses.data.PerDiemLeg
import kotlinx.coroutines.launch

// ── Per diem claim ──────────────────────────────────────────────────────────

@Composable
fun PerDiemScreen(nav: NavHostController, reportId: String, entryId: String?) {
    val x = expenseModule()
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current
    // Travel and relocation claims load their allowance options under this same key.
    val opts = rememberX(keys = arrayOf("x-allowance-options")) { repo.call { loadAllowanceOptions() } }
    // Step runs from 0 to 2 and also indexes the three-item label list shown above the form.
    var step by remember { mutableIntStateOf(0) }
    var startDate by remember { mutableStateOf(todayIso()) }
    var startTime by remember { mutableStateOf("09:00") }
    var endDate by remember { mutableStateOf(todayIso()) }
    var endTime by remember { mutableStateOf("19:00") }
    // There is always at least one stop. Its date starts as today and follows the departure date.
    val legs = remember { mutableStateListOf(PerDiemLeg(todayIso(), "", null)) }
    val days = remember { mutableStateMapOf<String, PerDiemDayInput>() }
    var claimLodging by remember { mutableStateOf(false) }
    var purpose by remember { mutableStateOf("") }
    var calc by remember { mutableStateOf<PerDiemComputed?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // While the options load, only the loading view is drawn. State remembered above survives
    // until the data arrives.
    val options = opts.data ?: run {
        LoadView(opts) { }
        return
    }
    // Both a configured per diem type and the enabled setting are required.
    if (options.types.perDiem == null || !options.settings.perDiem.enabled) {
        Column(Modifier.padding(16.dp)) {
            Callout("Per diem claims are not switched on for your company.", Tone.Warning)
        }
        return
    }

    // Every calendar day of the trip, capped at 120 days.
    val dates = remember(startDate, endDate) {
        // Parse failures or an end before the start give an empty list, which disables Next, so
        // the later steps are only reachable with a valid range.
        val s = Dates.parse(startDate)
        val e = Dates.parse(endDate)
        if (s != null && e != null && e >= s) {
            // Both ends are inclusive and the list stops at 120 entries. For example, a start and
            // end two days apart give three entries.
            generateSequence(s) { it.plusDays(1L) }
                .takeWhile { !it.isAfter(e) }
                .take(120)
                .map { it.toString() }
                .toList()
        } else {
            emptyList()
        }
    }

    Column(Modifier.fillMaxSize()) {
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).imePadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                "Step ${step + 1} of 3 \u00b7 ${listOf("Trip", "Meals provided", "Review")[step]}",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge,
            )
            when (step) {
                0 -> {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        DateField("Left on", startDate, { v ->
                            startDate = v
                            // Changing the departure date moves the first stop's arrival with it.
                            if (legs.isNotEmpty()) legs[0] = legs[0].copy(date = v)
                        }, Modifier.weight(1f))
                        TimeField("at", startTime, { startTime = it }, Modifier.width(110.dp))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        DateField("Back on", endDate, { endDate = it }, Modifier.weight(1f), false, startDate)
                        TimeField("at", endTime, { endTime = it }, Modifier.width(110.dp))
                    }
                    Text("Where you stayed", style = MaterialTheme.typography.titleSmall)
                    legs.forEachIndexed { i, l ->
                        AppCard {
                            DateField("Arrived on", l.date, { legs[i] = l.copy(date = it) }, Modifier, false, startDate)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                OutlinedTextField(
                                    l.city ?: "",
                                    { legs[i] = l.copy(city = it) },
                                    Modifier.weight(1f),
                                    label = { Text("City") },
                                    singleLine = true,
                                )
                                OutlinedTextField(
                                    l.country ?: "",
                                    { legs[i] = l.copy(country = it) },
                                    Modifier.width(100.dp),
                                    label = { Text("Country") },
                                    placeholder = { Text("IN") },
                                    singleLine = true,
                                )
                            }
                            // Remove is offered only while more than one stop exists, so the list
                            // never empties.
                            if (legs.size > 1) {
                                TextButton({ legs.removeAt(i) }) { Text("Remove") }
                            }
                        }
                    }
                    // A new stop defaults to the last trip day, or to the start date when the
                    // range is invalid.
                    TextButton({ legs.add(PerDiemLeg(dates.lastOrNull() ?: startDate, "", null)) }) { Text("+ Add a stop") }
                    // Only tier-based rates are listed, in ascending tier order. The hint is
                    // hidden when there are none.
                    options.perDiemRates.filter { it.locationKind == "tier" }.takeIf { it.isNotEmpty() }?.let { rates ->
                        Faint(
                            "Full-day rates: " + rates.sortedBy { it.tier }
                                .joinToString(" \u00b7 ") { "tier ${it.tier} ${rupees(it.mieRate)}" }
                        )
                    }
                }
                1 -> {
                    Faint("Tick meals that were provided (deducted from the allowance) and days to leave out.")
                    // `days` holds only the days the user has touched. Untouched days fall back to
                    // a default `PerDiemDayInput`. Keys outside the current range stay in the map
                    // but are never sent, because preview and save iterate over `dates`.
                    dates.forEach { d ->
                        val input = days[d] ?: PerDiemDayInput(d)
                        AppCard {
                            Text(Dates.format(d), style = MaterialTheme.typography.titleSmall)
                            Toggle("Breakfast provided", input.breakfast) { days[d] = input.copy(breakfast = it) }
                            Toggle("Lunch provided", input.lunch) { days[d] = input.copy(lunch = it) }
                            Toggle("Dinner provided", input.dinner) { days[d] = input.copy(dinner = it) }
                            // When lodging is disabled, the per-day lodging flag keeps whatever
                            // value it already had.
                            if (options.settings.perDiem.lodgingEnabled) {
                                Toggle("Lodging provided", input.lodging) { days[d] = input.copy(lodging = it) }
                            }
                            Toggle("Leave this day out", input.excluded) { days[d] = input.copy(excluded = it) }
                        }
                    }
                    if (options.settings.perDiem.lodgingEnabled) {
                        Toggle("Claim lodging per diem (no hotel bill)", claimLodging) { claimLodging = it }
                    }
                }
                else -> {
                    OutlinedTextField(
                        purpose,
                        { purpose = it.take(500) },
                        Modifier.fillMaxWidth(),
                        label = { Text("Purpose") },
                    )
                    // This runs each time the review step enters composition, so going back and
                    // returning recomputes. Edits to purpose made on this step are not re-sent
                    // until the step is re-entered.
                    LaunchedEffect(Unit) {
                        try {
                            calc = x.repo.call {
                                previewPerDiem(
                                    startDate, startTime, endDate, endTime, legs.toList(),
                                    dates.map { days[it] ?: PerDiemDayInput(it) }, claimLodging, purpose,
                                )
                            }.perDiem
                            error = null
                        } catch (t: Throwable) {
                            // Offline is reported as informational text, because the server
                            // computes the amount once the entry is sent.
                            error = if (isOffline(t)) {
                                "Offline: the amount is calculated when the entry is sent."
                            } else {
                                expenseMessage(t)
                            }
                        }
                    }
                    // Nothing is listed until a preview has succeeded at least once.
                    calc?.calc?.let { c ->
                        c.days.forEach { d ->
                            KeyValue(
                                "${Dates.format(d.date)} \u00b7 ${dayKind(d.kind)} \u00b7 ${d.location}" +
                                    if (d.pct < 100.0) " (${Dates.number(d.pct)}%)" else "",
                                if (d.excluded) "\u2014" else rupees(d.amount),
                            )
                        }
                        // The deduction line appears only when some meal was marked provided and
                        // the deduction is positive.
                        if (c.deductions > 0L) {
                            KeyValue("Meals provided", "\u2212" + rupees(c.deductions))
                        }
                        // Dates without a configured rate are listed here. The total does not
                        // cover them.
                        if (c.missingRates.isNotEmpty()) {
                            Callout(
                                "No rate for " + c.missingRates.joinToString { Dates.format(it) } + " \u2014 ask finance.",
                                Tone.Danger,
                            )
                        }
                        TotalsBar("Per diem", c.total)
                    }
                }
            }
            // Errors from preview or save show under whichever step is current.
            error?.let { Callout(it, Tone.Danger) }
        }
        Surface(tonalElevation = 3.dp) {
            Row(
                Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (step > 0) {
                    // Back is locked while a save is in flight, so the step cannot change under
                    // it.
                    TextButton(onClick = { step -= 1 }, enabled = !busy) { Text("Back") }
                }
                if (step < 2) {
                    // Moving forward clears any earlier error. Next stays disabled while the date
                    // range is empty.
                    Button(
                        onClick = {
                            error = null
                            step += 1
                        },
                        enabled = dates.isNotEmpty(),
                        modifier = Modifier.weight(1f),
                    ) { Text("Next", fontWeight = FontWeight.SemiBold) }
                } else {
                    Button(
                        onClick = {
                            scope.launch {
                                busy = true
                                error = null
                                try {
                                    // Save sends the same fields, in the same order, as the
                                    // preview.
                                    x.repo.call {
                                        savePerDiem(
                                            reportId, entryId, startDate, startTime, endDate, endTime, legs.toList(),
                                            dates.map { days[it] ?: PerDiemDayInput(it) }, claimLodging, purpose,
                                        )
                                    }
                                    snackbar.showSnackbar("Per diem saved")
                                    nav.popBackStack()
                                } catch (t: Throwable) {
                                    error = expenseMessage(t)
                                } finally {
                                    // `busy` is cleared on both success and failure.
                                    busy = false
                                }
                            }
                        },
                        enabled = !busy,
                        modifier = Modifier.weight(1f),
                    ) { Text(if (busy) "Saving…" else "Save", fontWeight = FontWeight.SemiBold) }
                }
            }
        }
    }
}

// ── Travel special claim ────────────────────────────────────────────────────

@Composable
fun TravelClaimScreen(nav: NavHostController, reportId: String, entryId: String) {
    val module = expenseModule()
    // While the options load, `data` is null, so the type list is built from null.
    val settings = rememberX(keys = arrayOf("x-allowance-options")) { module.repo.call { loadAllowanceOptions() } }
    var typeId by remember { mutableStateOf("") }
    var from by remember { mutableStateOf("") }
    var to by remember { mutableStateOf("") }
    var date by remember { mutableStateOf(todayIso()) }
    var reason by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    val scope = rememberCoroutineScope()
    val nav2 = nav

    Field(
        "Travel type",
        typeId,
        onValue = { typeId = it },
        select = true,
        options = AllowanceSelectOption.fromStrings(settings.data?.types?.travelSpecial, value = { it })
    )
    Field("From", from, onValue = { from = it }, placeholder = "Office")
    Field("To", to, onValue = { to = it }, placeholder = "Work site")
    Field("Date", date, onValue = { date = it })
    Field("Why (reason)", reason, onValue = { reason = it }, placeholder = "What the travel was for")

    error?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }

    Button(
        onClick = {
            error = null
            busy = true
            scope.launch {
                try {
                    val ack = module.repo.call { recordTravelSpecial(reportId, entryId, typeId, from, to, date, reason) }
                    // An offline acknowledgement triggers a sync for this report before leaving.
                    if (ack.isOffline) module.sync( reportId)
                    nav2.popBackStack()
                } catch (t: Throwable) {
                    busy = false
                    error = expenseMessage(t)
                    // The message is shown inline and also passed to the module.
                    module.loadError(expenseMessage(t))
                }
            }
        },
        enabled = !busy,
        modifier = Modifier.fillMaxWidth(),
    ) { androidx.compose.material3.Text(if (busy) "Recording…" else "Record special rate", fontWeight = FontWeight.SemiBold) }
}

// ── Relocation special claim ────────────────────────────────────────────────

@Composable
fun RelocationClaimScreen(nav: NavHostController, reportId: String, entryId: String) {
    val module = expenseModule()
    val settings = rememberX(keys = arrayOf("x-allowance-options")) { module.repo.call { loadAllowanceOptions() } }
    var typeId by remember { mutableStateOf("") }
    var fromLoc by remember { mutableStateOf("") }
    var toLoc by remember { mutableStateOf("") }
    var date by remember { mutableStateOf(todayIso()) }
    var members by remember { mutableStateOf("1") }
    var hotel by remember { mutableStateOf("") }
    var food by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    val scope = rememberCoroutineScope()
    val nav2 = nav

    Field(
        "Relocation type",
        typeId,
        onValue = { typeId = it },
        select = true,
        options = AllowanceSelectOption.fromStrings(settings.data?.types?.relocationSpecial, value = { it })
    )
    Field("From location", fromLoc, onValue = { fromLoc = it })
    Field("To location", toLoc, onValue = { toLoc = it })
    Field("Move date", date, onValue = { date = it })
    Field("Number of members", members, onValue = { members = it }, keyboardType = KeyboardType.Number)
    Field("Hotel bill (₹, if claiming)", hotel, onValue = { hotel = it }, keyboardType = KeyboardType.Decimal)
    // The food field appears only once the hotel bill parses as a number.
    if (hotel.toDoubleOrNull() != null) {
        Field("Food (₹, if claiming)", food, onValue = { food = it }, keyboardType = KeyboardType.Decimal)
    }
    Field("Notes", notes, onValue = { notes = it }, placeholder = "House search, packer bills…")

    error?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }

    Button(
        onClick = {
            error = null
            busy = true
            scope.launch {
                try {
                    val ack = module.repo.call {
                        recordRelocationSpecial(
                            reportId, entryId, typeId, fromLoc, toLoc, date,
                            members.toIntOrNull() ?: 1,
                            hotel.toDoubleOrNull(), food.toDoubleOrNull(), notes
                        )
                    }
                    // An offline acknowledgement queues an outbox sync for this report.
                    if (ack.isOffline) module.syncOutbox( reportId)
                    nav2.popBackStack()
                } catch (t: Throwable) {
                    busy = false
                    error = expenseMessage(t)
                    module.loadError(expenseMessage(t))
                }
            }
        },
        enabled = !busy,
        modifier = Modifier.fillMaxWidth(),
    ) { androidx.compose.material3.Text(if (busy) "Recording…" else "Record special rate", fontWeight = FontWeight.SemiBold) }
}

// ── Overseas pack (toggle) ──────────────────────────────────────────────────

@Composable
fun OverseasScreen(nav: NavHostController, reportId: String, entryId: String) {
    val module = expenseModule()
    // The overseas pack starts switched on, so Apply without changes turns it on.
    var enabled by remember { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    val scope = rememberCoroutineScope()
    val nav2 = nav

    // One save path is shared. `busy` stays true on success because the screen is popped.
    fun save() {
        error = null
        busy = true
        scope.launch {
            try {
                val ack = module.repo.call { applyOverseas(reportId, entryId, enabled) }
                // Offline results are pushed through the outbox sync for the report.
                if (ack.isOffline) module.syncOutbox( reportId)
                nav2.popBackStack()
            } catch (t: Throwable) {
                busy = false
                error = expenseMessage(t)
                module.loadError(expenseMessage(t))
            }
        }
    }

    Toggle(
        "Working overseas (uses the overseas rate pack)",
        checked = enabled,
        onChange = { enabled = it },
        hint = "One click applies the configured multiplier to the entry's converted amount.",
    )
    // The hint appears only when switching off.
    if (!enabled) {
        Faint("Switching off reverts this entry and recomputes the claim.")
    }

    error?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }

    Button(
        onClick = { save() },
        enabled = !busy,
        modifier = Modifier.fillMaxWidth(),
    ) { androidx.compose.material3.Text(if (busy) "Applying…" else "Apply", fontWeight = FontWeight.SemiBold) }
}

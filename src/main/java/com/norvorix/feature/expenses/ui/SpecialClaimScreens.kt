/*
 * Three screens record special adjustments on an expense entry: a travel special rate, a
 * relocation special rate and the overseas rate pack switch. Each keeps its form in remembered
 * state. On a button tap it clears the error, sets busy and launches a coroutine in the screen's
 * scope that makes one module.repo.call. When the returned acknowledgement is offline, a sync for
 * the report runs, and then the screen pops back. On failure busy is cleared so the button works
 * again, and the message from expenseMessage is shown inline and also passed to module.loadError.
 */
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

// ── Travel special claim ────────────────────────────────────────────────────

@Composable
fun TravelClaimScreen(nav: NavHostController, reportId: String, entryId: String) {
    // The module supplies the repository call, the sync and the error sink used below.
    val module = expenseModule()
    // While the options load, `data` is null, so the type list is built from null.
    val settings = rememberX(keys = arrayOf("x-allowance-options")) { module.repo.call { loadAllowanceOptions() } }
    // typeId starts empty and changes only through the select field, so a tap before choosing a
    // type sends an empty type.
    var typeId by remember { mutableStateOf("") }
    var from by remember { mutableStateOf("") }
    var to by remember { mutableStateOf("") }
    // The date defaults to today's date from todayIso and can then be changed through the Date
    // field.
    var date by remember { mutableStateOf(todayIso()) }
    var reason by remember { mutableStateOf("") }
    // busy disables the button and switches its label to "Recording…"; on success it is never
    // reset because the screen leaves.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    val scope = rememberCoroutineScope()
    val nav2 = nav

    // Each travel special type string is used as its own value; the list comes from settings.data,
    // which stays null until the options arrive.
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
                    // The lambda reads the form states when the coroutine runs, so it sends the
                    // values current at that moment.
                    val ack = module.repo.call { recordTravelSpecial(reportId, entryId, typeId, from, to, date, reason) }
                    // An offline acknowledgement triggers a sync for this report before leaving.
                    if (ack.isOffline) module.sync( reportId)
                    // Reached only when the call, and the sync for an offline acknowledgement,
                    // finish without throwing.
                    nav2.popBackStack()
                } catch (t: Throwable) {
                    // Clearing busy re-enables the button so the same form can be sent again.
                    busy = false
                    // The same message is computed twice, once for the inline text and once for
                    // loadError.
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
    // Loads the allowance options with the same key as the travel screen; here relocationSpecial
    // feeds the type list.
    val settings = rememberX(keys = arrayOf("x-allowance-options")) { module.repo.call { loadAllowanceOptions() } }
    var typeId by remember { mutableStateOf("") }
    var fromLoc by remember { mutableStateOf("") }
    var toLoc by remember { mutableStateOf("") }
    var date by remember { mutableStateOf(todayIso()) }
    // members starts at "1"; at send time a blank or non-numeric value such as "two" also becomes
    // 1, while "0" is sent as 0.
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
    // The number keyboard is only a hint to the input method, so any text can still reach members.
    Field("Number of members", members, onValue = { members = it }, keyboardType = KeyboardType.Number)
    Field("Hotel bill (₹, if claiming)", hotel, onValue = { hotel = it }, keyboardType = KeyboardType.Decimal)
    // The food field appears only once the hotel bill parses as a number.
    if (hotel.toDoubleOrNull() != null) {
        // Clearing the hotel bill hides this field but keeps its text; that text is not sent,
        // because the call below passes food only when hotel parses.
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
                        // Traced: hotel "1200" and food "350" send 1200.0 and 350.0; hotel ""
                        // sends null for both even if food holds "350"; food "abc" sends null.
                        recordRelocationSpecial(
                            reportId, entryId, typeId, fromLoc, toLoc, date,
                            members.toIntOrNull() ?: 1,
                            hotel.toDoubleOrNull(), hotel.toDoubleOrNull()?.let { food.toDoubleOrNull() }, notes
                        )
                    }
                    // An offline acknowledgement queues an outbox sync for this report.
                    if (ack.isOffline) module.syncOutbox( reportId)
                    nav2.popBackStack()
                } catch (t: Throwable) {
                    // Same failure path as the travel screen: the button comes back and the
                    // message shows inline.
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
        // Each attempt starts by clearing the previous error.
        error = null
        busy = true
        scope.launch {
            try {
                // enabled is read when the coroutine runs and is sent as the entry's overseas
                // state, true or false.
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

    // Flipping the switch only changes local state; nothing is saved until Apply.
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

    // The same Apply button sends both on and off; its label reads "Applying…" while busy.
    Button(
        onClick = { save() },
        enabled = !busy,
        modifier = Modifier.fillMaxWidth(),
    ) { androidx.compose.material3.Text(if (busy) "Applying…" else "Apply", fontWeight = FontWeight.SemiBold) }
}

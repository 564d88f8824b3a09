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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.norvorix.core.Dates
import com.norvorix.core.Money
import com.norvorix.core.ui.common.BusyButton
import com.norvorix.core.ui.common.Callout
import com.norvorix.core.ui.common.DateField
import com.norvorix.core.ui.common.Faint
import com.norvorix.core.ui.common.Tone
import com.norvorix.core.ui.common.LocalSnackbar
import com.norvorix.core.ui.common.todayIso
import com.norvorix.feature.expenses.data.TravelLabels
import kotlinx.coroutines.launch

@Composable
fun TravelFormScreen(nav: NavHostController) {
    val x = expenseModule()
    val scope = rememberCoroutineScope()
    val snack = LocalSnackbar.current

    val cfg = rememberX("x-travel-config") { repo.call { it.travelConfig() } }

    var name by remember { mutableStateOf("") }
    var purpose by remember { mutableStateOf("") }
    var origin by remember { mutableStateOf("") }
    var destination by remember { mutableStateOf("") }
    var start by remember { mutableStateOf(todayIso()) }; var end by remember { mutableStateOf(todayIso()) }
    var mode by remember { mutableStateOf("air") }
    // The form opens with three preset lines that the user can edit or remove.
    val estimates = remember { mutableStateListOf(EstimateDraft("airfare", "", ""), EstimateDraft("hotel", "", ""), EstimateDraft("per_diem", "", "")) }
    var advance by remember { mutableStateOf("") }; var advanceNeededBy by remember { mutableStateOf("") }
    var submitNow by remember { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }; var err by remember { mutableStateOf<String?>(null) }

    // Unparseable amounts count as zero
    val estimatedTotalPaise = estimates.sumOf { Money.parseRupees(it.amount) ?: 0L }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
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
            // The return date picker cannot go earlier than the departure date, though a later
            // departure change can still pass it and is caught on submit.
            DateField("To", end, { end = it }, Modifier.weight(1f), minIso = start)
        }
        Picker("Travel mode", TravelLabels.MODES, mode, { mode = it })

        SectionTitle("Estimated costs")
        estimates.forEachIndexed { i, e ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Picker("Category", TravelLabels.CATEGORIES, e.category, { e.category = it }, Modifier.weight(1.2f))
                AmountField("Amount", e.amount, { e.amount = it }, Modifier.weight(1f))
                IconButton(onClick = { estimates.removeAt(i) }) { Icon(Icons.Outlined.Close, "Remove") }
            }
        }
        // Every added line starts as local conveyance with an empty amount.
        TextButton(onClick = { estimates.add(EstimateDraft("local_conveyance", "", "")) }) { Text("+ Add estimate line") }
        TotalsBar("Estimated total", estimatedTotalPaise)

        SectionTitle("Cash advance (optional)")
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
        BusyButton(if (submitNow) "Submit request" else "Save draft", busy) {
            err = null
            val title = name.trim(); val purp = purpose.trim(); val dest = destination.trim()
            // Only the first failing check sets err; every later check tests err == null so the
            // earliest message is the one shown.
            when {
                title.isEmpty() -> err = "Trip name is required"
                purp.isEmpty() -> err = "Purpose is required"
                !Dates.isValidDay(start) || !Dates.isValidDay(end) -> err = "Travel dates are invalid"
                // Dates are compared as ISO day strings, whose text order matches calendar order
                // once both have passed isValidDay.
                start > end -> err = "Return date cannot be before the departure date"
            }
            // Lines whose amount does not parse are dropped here, so a blank estimate line is
            // silently left out of the request, while a parsed zero or negative amount fails
            // validation below.
            val ests = estimates.mapNotNull { e ->
                val p = Money.parseRupees(e.amount) ?: return@mapNotNull null
                p to e.category
            }
            if (err == null && ests.any { it.first <= 0 }) err = "Estimate amounts must be greater than 0"
            // A blank advance means no advance is requested; any other text must parse to a
            // positive paise amount.
            val adv = if (advance.isBlank()) null else Money.parseRupees(advance)
            if (err == null && advance.isNotBlank() && (adv == null || adv <= 0)) err = "Advance amount is invalid"
            val advNeeded = advanceNeededBy.takeIf { it.isNotEmpty() }
            if (err == null && adv != null && advNeeded == null) err = "Pick the date the advance is needed by"
            if (err != null) return@BusyButton
            scope.launch {
                busy = true
                x.repo.call("x-travel-submit") {
                    it["travel"] = TravelRequestDraft(
                        name = title, purpose = purp, originCity = origin.trim(), destination = dest,
                        departDate = start, returnDate = end,
                        travelMode = TravelLabels.MODES.firstOrNull { it.first == mode }?.second,
                        estimates = ests, estimatedTotal = estimatedTotalPaise, submit = submitNow
                    )
                    // advNeeded cannot be null here, because an advance without a needed-by date
                    // returns early before the launch.
                    if (adv != null) it["advance"] = TravelAdvanceDraft(adv, advNeeded!!)
                }.fold({
                    // A saved draft shows this message and then the lifecycle message below.
                    if (!submitNow) snack.show("Draft saved")
                    // The advance counts as immediate when it was auto-approved or when the whole
                    // travel request came back already approved.
                    val advImmediate = adv != null && (it.advance?.autoApproved == true ||
                        it.travelRequest.status == TravelLabels.APPROVED)
                    snack.show(LifecycleMsgs.TRAVEL_REQUEST_SUBMITTED(adv != null, advImmediate))
                    // Popping back to the menu removes this form from the back stack, so Back does
                    // not reopen a submitted form.
                    nav.navigate(Route.TRAVEL_MY) { popUpTo(Route.MENU) }
                }, { err = APIx.message(it) })
                // Busy is cleared after either result of the call, so the button reenables on
                // error.
                busy = false
            }
        }
    }
}

/*
 * Shows the member's leave and work-from-home requests in two tabs and lets them submit new ones.
 * The two request tabs each load their data through rememberLoad and render it inside LoadView.
 * Each form keeps its fields in saveable state and sends a request through the session API inside
 * scope.act. After a successful send, the form reloads its own data so the list and balances
 * refresh. The From and To date pickers keep To on or after From.
 */
package com.norvorix.finance.ui.leave

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.norvorix.core.Dates
import androidx.compose.material3.MaterialTheme
import com.norvorix.core.data.remote.Balance
import com.norvorix.core.ui.common.AppCard
import com.norvorix.core.data.remote.LeaveRequest
import com.norvorix.core.data.remote.WfhRequest
import com.norvorix.core.ui.common.LoadView
import com.norvorix.core.ui.common.LocalSnackbar
import com.norvorix.core.ui.common.Section
import com.norvorix.core.ui.common.BusyButton
import com.norvorix.core.ui.common.DateField
import com.norvorix.core.ui.common.Faint
import com.norvorix.core.ui.common.act
import com.norvorix.core.ui.common.rememberLoad
import com.norvorix.core.ui.common.todayIso
import com.norvorix.finance.ui.common.RequestList
import com.norvorix.finance.ui.common.container
import com.norvorix.finance.ui.common.describe

/**
 * Leave screen: a Leave tab and a Work-from-home tab, each with the member's requests.
 */
@Composable
fun LeaveScreen() {
    // Tab index is saveable so the selection survives recreation; 0 is Leave and any other value
    // is work from home.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    Column(Modifier.fillMaxSize()) {
        PrimaryTabRow(selectedTabIndex = tab) {
            Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("Leave") })
            Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("Work from home") })
        }
        // Only the selected tab is in the composition, so the other tab's composables are not
        // running.
        if (tab == 0) Leave() else Wfh()
    }
}

@Composable
private fun Leave() {
    // Loads balances and requests together under the "leave" key; LoadView renders d once it
    // arrives.
    val data = rememberLoad("leave") { session.api { leave() } }

    LoadView(data) { d ->
        val codes = d.balances.associate { it.leaveTypeId to it.code }
        item {
            Section("Balances") {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // LazyRow keys must be unique, so each balance needs a distinct leaveTypeId.
                    items(d.balances, key = { it.leaveTypeId }) { b ->
                        BalanceChip(b.code, if (b.paid) Dates.number(b.available) else "")
                    }
                }
            }
        }
        // Applying reloads the whole leave payload, which refreshes both the balances and the
        // request list.
        item { ApplyLeave(d.balances) { data.reload() } }
        item { Section("My leave") { RequestList(d.requests, { data.reload() }) { describe(it, codes) } } }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ApplyLeave(balances: List<Balance>, onApplied: () -> Unit) {
    // Supplies c.session for the submit call made later inside the act coroutine.
    val c = container()
    val scope = rememberCoroutineScope()
    val snack = LocalSnackbar.current
    val today = todayIso()
    // Defaults to the first balance's type; with no balances it is empty, which keeps Apply
    // disabled. Being saveable, it is computed once and does not follow later changes to balances.
    var typeId by rememberSaveable { mutableStateOf(balances.firstOrNull()?.leaveTypeId ?: "") }
    var from by rememberSaveable { mutableStateOf(today) }
    var to by rememberSaveable { mutableStateOf(today) }
    var half by rememberSaveable { mutableStateOf(false) }
    var reason by rememberSaveable { mutableStateOf("") }
    // Busy and menu-open flags use plain remember, so they reset on recreation rather than being
    // restored.
    var busy by remember { mutableStateOf(false) }
    var open by remember { mutableStateOf(false) }
    // Null when typeId matches no balance, in which case the picker text is empty.
    val type = balances.find { it.leaveTypeId == typeId }

    Section("Apply for leave") {
        // Leave type picker.
        ExposedDropdownMenuBox(expanded = open, onExpandedChange = { open = it }) {
            OutlinedTextField(
                value = type?.let { if (it.paid) "${it.name} (${Dates.number(it.available)} available)" else it.name }.orEmpty(),
                onValueChange = {},
                readOnly = true,
                label = { Text("Leave type") },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = open) },
                modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
            )
            ExposedDropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                balances.forEach { b ->
                    DropdownMenuItem(
                        text = { Text(if (b.paid) "${b.name} (${Dates.number(b.available)} available)" else b.name) },
                        onClick = { typeId = b.leaveTypeId; open = false },
                    )
                }
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Moving From past To drags To along, so the range never inverts. The check is a
            // string comparison, which matches date order for fixed-width ISO dates.
            DateField("From", from, { from = it; if (it > to) to = it }, Modifier.weight(1f))
            // In half-day mode the To field is disabled and shows From, while to keeps its own
            // value for when half day is unchecked again.
            DateField("To", if (half) from else to, { to = it }, Modifier.weight(1f), enabled = !half, minIso = from)
        }

        // Half-day toggle: a half day shows the from date as the to date.
        Row(
            Modifier.fillMaxWidth()
                .toggleable(value = half, role = Role.Checkbox, onValueChange = { half = it })
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Clicks are handled by the row's toggleable modifier, so the checkbox takes no
            // callback and the whole row is one tap target.
            Checkbox(checked = half, onCheckedChange = null)
            Spacer(Modifier.width(8.dp))
            Text("Half day")
        }

        OutlinedTextField(
            value = reason, onValueChange = { reason = it.take(500) },
            label = { Text("Reason (optional)") }, modifier = Modifier.fillMaxWidth(), minLines = 2,
        )
        BusyButton("Apply", busy, enabled = typeId.isNotEmpty(), busyLabel = "Applying…") {
            // act is given the snackbar, the success text and a setter for busy; onApplied runs
            // only if applyLeave returns without throwing.
            scope.act(snack, "Leave applied", { busy = it }) {
                // A half day sends From as both dates.
                c.session.api { applyLeave(LeaveRequest(typeId, from, if (half) from else to, half, reason.trim())) }
                onApplied()
            }
        }
    }
}

@Composable
private fun Wfh() {
    val c = container()
    val scope = rememberCoroutineScope()
    val snack = LocalSnackbar.current
    // Loads only the member's "wfh" requests; the form state below sits outside LoadView and is
    // kept across reloads.
    val data = rememberLoad("wfh") { session.api { requests("wfh") } }
    val today = todayIso()
    var from by rememberSaveable { mutableStateOf(today) }
    var to by rememberSaveable { mutableStateOf(today) }
    var reason by rememberSaveable { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    LoadView(data) { rows ->
        item {
            Section("Request work from home") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Applies the same rule as the leave form: a later From pushes To forward.
                    DateField("From", from, { from = it; if (it > to) to = it }, Modifier.weight(1f))
                    // Work from home has no half-day option, so To is always editable but bounded
                    // below by From.
                    DateField("To", to, { to = it }, Modifier.weight(1f), minIso = from)
                }
                OutlinedTextField(
                    value = reason, onValueChange = { reason = it.take(500) },
                    label = { Text("Reason (optional)") }, modifier = Modifier.fillMaxWidth(), minLines = 2,
                )
                // Unlike Apply, this button has no enabled condition, because every field already
                // holds a value.
                BusyButton("Request", busy, busyLabel = "Requesting…") {
                    scope.act(snack, "WFH requested", { busy = it }) {
                        c.session.api { applyWfh(WfhRequest(from, to, reason.trim())) }
                        // Reloads the request list after a request returns; if the call throws, no
                        // reload happens.
                        data.reload()
                    }
                }
                Faint("A WFH day counts only once your manager approves it. Check in with “Work from home” from your approved home location.")
            }
        }
        // The list's reload callback refreshes the same "wfh" data after an action on a row.
        item { Section("My WFH requests") { RequestList(rows, { data.reload() }) } }
    }
}

/** A leave code with its available balance. */
@Composable
private fun BalanceChip(code: String, available: String) {
    // The code appears above the balance text; for unpaid types the balance text is empty, so only
    // the code shows.
    AppCard {
        Text(code, style = MaterialTheme.typography.labelLarge)
        Text(available, style = MaterialTheme.typography.titleLarge)
    }
}

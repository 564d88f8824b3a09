package com.norvorix.finance.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.norvorix.core.Dates
import com.norvorix.core.Money
import com.norvorix.core.data.remote.Home
import com.norvorix.core.data.remote.PortalMe
import com.norvorix.core.ui.common.AppCard
import com.norvorix.core.ui.common.Callout
import com.norvorix.core.ui.common.Faint
import com.norvorix.core.ui.common.LoadView
import com.norvorix.core.ui.common.Section
import com.norvorix.core.ui.common.Tone
import com.norvorix.core.ui.common.rememberLoad
import com.norvorix.finance.data.local.QueuedPunch
import com.norvorix.finance.ui.common.container
import com.norvorix.finance.ui.pay.openPayslipAction

/**
 * The day at a glance: shift, punches and the way into a check-in or check-out, then leave
 * balances, the latest payslip and pending requests. The last answer is kept in settings and shown
 * while offline.
 */
@Composable
fun HomeScreen(nav: NavHostController, me: PortalMe?) {
    val c = container()
    val queue by c.queue.items.collectAsState()
    val data = rememberLoad("home", c.settings.companyId) { session.api { home() }.also { settings.lastHome = it } }
    if (data.data == null && data.error != null) c.settings.lastHome?.let { data.data = it }
    // The check-in route carries what the company's policy asks for: a selfie and a location fix.
    val policy = c.settings.config?.policy
    fun checkIn(h: Home, kind: String, mode: String) {
        val selfie = policy?.needsSelfie ?: h.checks.selfie
        val location = if (mode == "wfh") h.checks.wfhApproval || h.checks.geofence else h.checks.geofence
        nav.navigate("checkin/$kind/$mode/$selfie/$location")
    }

    LoadView(data) { h ->
        item {
            Text(me?.employee?.name?.let { "Hello, $it" } ?: "Today", style = MaterialTheme.typography.titleLarge)
            Faint(Dates.format(h.today))
        }
        data.error?.let { item { Callout("Offline: showing what was loaded last. $it", Tone.Warning) } }
        val waiting = queue.count { it.state == QueuedPunch.WAITING }
        if (waiting > 0) item { Callout("$waiting check-in(s) saved on this phone will be sent when you are online.") }
        item {
            Section("Today") {
                AppCard {
                    if (h.weeklyOff) Text("Weekly off")
                    else Text("Shift ${h.shift.start}–${h.shift.end} · ${h.shift.graceMinutes} min grace")
                    if (h.punches.isEmpty()) Faint("No check-ins yet today.") else h.punches.forEach { PunchRow(it) }
                }
                val kind = if (!h.checkedIn) "in" else if (!h.checkedOut) "out" else null
                if (kind == null) Faint("You have checked out for today.")
                else Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    val label = if (kind == "in") "Check in" else "Check out"
                    Button({ checkIn(h, kind, "office") }, Modifier.weight(1f).heightIn(min = 52.dp)) { Text(label) }
                    if (h.wfhToday == "approved") {
                        OutlinedButton({ checkIn(h, kind, "wfh") }, Modifier.weight(1f).heightIn(min = 52.dp)) { Text("$label from home") }
                    }
                }
                if (h.wfhToday == "pending") Faint("Your work-from-home request for today is waiting for approval.")
            }
        }
        val paid = h.leave.filter { it.paid }
        if (paid.isNotEmpty()) item {
            Section("Leave", action = { TextButton({ nav.navigate("leave") }) { Text("Apply") } }) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    items(paid, key = { it.leaveTypeId }) { b ->
                        AppCard {
                            Text(b.code, style = MaterialTheme.typography.labelLarge)
                            Text(Dates.number(b.available), style = MaterialTheme.typography.titleLarge)
                        }
                    }
                }
            }
        }
        h.latestPayslip?.let { slip ->
            item {
                Section("Latest payslip", action = { TextButton({ nav.navigate("pay") }) { Text("All") } }) {
                    AppCard(onClick = { openPayslipAction(nav, slip) }) {
                        Text(slip.label)
                        Text("Net ${Money.format(slip.netPay)}", style = MaterialTheme.typography.titleMedium)
                    }
                }
            }
        }
        item {
            Section("Requests") {
                AppCard(onClick = { nav.navigate("requests") }) {
                    Text(if (h.pendingRequests == 0) "No requests waiting." else "${h.pendingRequests} waiting for approval")
                }
            }
        }
    }
}

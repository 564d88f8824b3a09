/*
 * Builds the expenses home and "more" screens, plus the row, retry and filter helpers other
 * screens reuse. The home screen reads live state from the module returned by expenseModule():
 * access, the offline queue, local receipt drafts and the trip. It waits for access before
 * rendering anything else. It then loads a one-off HomeData through rememberX, which keys a
 * LoadState on the access value and reloads it whenever that value changes. Each section is shown
 * only when the matching access flag is set, and navigation happens through the passed
 * NavHostController.
 */
package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.Flight
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.NoteAdd
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.norvorix.core.Dates
import com.norvorix.core.ui.common.Callout
import com.norvorix.core.ui.common.Empty
import com.norvorix.core.ui.common.Faint
import com.norvorix.core.ui.common.LoadState
import com.norvorix.core.ui.common.LoadView
import com.norvorix.core.ui.common.Loading
import com.norvorix.core.ui.common.Section
import com.norvorix.core.ui.common.Tone
import com.norvorix.feature.expenses.ExpenseModule
import com.norvorix.feature.expenses.data.ReportRow
import com.norvorix.feature.expenses.data.ReportStatus
import com.norvorix.feature.expenses.local.ExpenseOp
import com.norvorix.feature.expenses.local.LocalReceipt

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Expenses home: quick actions, captured-receipt inbox, offline queue status
 *  and the sections the user's access allows. */
@Composable
fun ExpensesHomeScreen(nav: NavHostController) {
    val x = expenseModule()
    val access by x.access.collectAsState()
    val queue by x.queue.value.collectAsState()
    val drafts by x.drafts.value.collectAsState()
    val trip by x.trips.value.collectAsState()
    // Access is fetched only when nothing is cached yet, and LaunchedEffect(Unit) runs this check
    // once each time the screen enters composition rather than on every recomposition.
    LaunchedEffect(Unit) { if (x.access.value == null) x.refreshAccess() }
    // Until access is non-null, the screen shows Loading and returns early, so nothing below,
    // including the HomeData load, is composed or started.
    val a = access ?: run { Loading(); return }

    // Keying on a means any change in access discards the old LoadState and reloads with the new
    // flags.
    val state = rememberX<HomeData>("x-home", a) {
        // Each part loads on its own; a part that fails becomes null.
        suspend fun <T> opt(b: suspend () -> T): T? = try {
            b()
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            null
        }
        // The three parts run one after another in argument order, not in parallel. A part the
        // user lacks access for is null, exactly like a failed part.
        HomeData(
            recent = if (a.claims) opt(ReportsRepoCall(this)) else null,
            approvals = if (a.approvals) opt(InboxTotalCount(this)) else null,
            counts = if (a.finance) opt(CountsRepoCall(this)) else null,
        )
    }
    LoadView(state) { d ->
        if (a.nothing) {
            item {
                Callout(
                    "Your account has no expense permissions yet. Ask an administrator " +
                        "to grant expenses.claim, expenses.approve or expenses.finance.",
                    Tone.Warning,
                )
            }
        }
        // Quick actions.
        if (a.claims) {
            item {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    QuickAction(
                        Icons.Outlined.PhotoCamera, "Capture receipt",
                        Modifier.weight(1f),
                    ) { nav.navigate(XRoutes.capture("quick")) }
                    QuickAction(
                        Icons.Outlined.NoteAdd, "New report",
                        Modifier.weight(1f),
                    ) { nav.navigate(XRoutes.REPORT_NEW) }
                    QuickAction(
                        Icons.Outlined.Route, if (trip.recording) "Trip running" else "GPS trip",
                        Modifier.weight(1f),
                    ) { nav.navigate(XRoutes.TRIP) }
                }
            }
        }
        // Live recording summary.
        if (trip.recording) {
            item {
                Callout(
                    "Recording a mileage trip: %.1f km so far.".format(trip.km),
                    Tone.Info,
                ) { TextButton({ nav.navigate(XRoutes.TRIP) }, contentPadding = PaddingValues(0.dp)) { Text("Open") } }
            }
        } else if (trip.exists) {
            item {
                Callout("A GPS trip of %.1f km is ready to claim.".format(trip.km), Tone.Info) {
                    TextButton({ nav.navigate(XRoutes.TRIP) }, contentPadding = PaddingValues(0.dp)) { Text("Open") }
                }
            }
        }
        // Captured receipts not yet attached to a report.
        val inbox = drafts.count { it.state == LocalReceipt.INBOX }
        if (inbox > 0) {
            item {
                Callout("$inbox captured receipt${if (inbox == 1) "" else "s"} not attached to a report yet.") {
                    TextButton({ nav.navigate(XRoutes.INBOX) }, contentPadding = PaddingValues(0.dp)) { Text("Open") }
                }
            }
        }
        // Offline status: waiting ops in one callout, failures listed per op.
        val waiting = queue.ops.count { it.state == ExpenseOp.WAITING }
        val failed = queue.ops.filter { it.state == ExpenseOp.FAILED }
        if (waiting > 0) {
            item {
                Callout(
                    "$waiting change${if (waiting == 1) "" else "s"} made offline waiting to send. " +
                        "They go out automatically when you are online.",
                    Tone.Warning,
                ) {
                    // Retry here only asks the module to sync soon; it does not resend a specific
                    // op.
                    TextButton({ x.syncSoon() }, contentPadding = PaddingValues(0.dp)) { Text("Retry") }
                }
            }
        }
        if (failed.isNotEmpty()) {
            item { FailedOps(failed) }
        }
        if (a.claims) {
            item {
                Section("My reports", action = { TextButton({ nav.navigate(XRoutes.REPORTS) }) { Text("All") } }) {
                    when {
                        // This branch runs only when a.claims is true, so null here means the load
                        // failed rather than that access was missing.
                        d.recent == null -> Faint("Could not load your reports. Pull to refresh.")
                        d.recent.isEmpty() -> Empty("No expense reports yet. Capture a receipt or create a report.")
                        else -> d.recent.forEach { r ->
                            ReportListRow(r) { nav.navigate(XRoutes.report(r.id)) }
                        }
                    }
                }
            }
        }
        if (a.approvals) {
            item {
                Section("Approvals") {
                    // A null count is read as 0, so the chip appears only when the count is
                    // positive, and the text falls back to "Nothing waiting for you".
                    ListRow(
                        primary = if ((d.approvals ?: 0) == 0) "Nothing waiting for you"
                        else "${d.approvals} waiting for your approval",
                        secondary = "Expense reports, travel requests and cash advances",
                        leading = { Icon(Icons.Outlined.CheckCircle, null) },
                        trailing = { if ((d.approvals ?: 0) > 0) Chip(d.approvals.toString(), ChipTone.Info) },
                    ) { nav.navigate(XRoutes.APPROVALS) }
                }
            }
        }
        if (a.finance) {
            item {
                Section("Finance") {
                    // A missing counts map becomes empty, and each absent key reads as 0. For
                    // example, approved=2, processing=3 and approved_for_payment=1 gives "5 to
                    // process · 1 for payment".
                    val c = d.counts ?: emptyMap()
                    val toProcess = (c["approved"] ?: 0) + (c["processing"] ?: 0)
                    ListRow(
                        primary = "$toProcess to process · ${c["approved_for_payment"] ?: 0} for payment",
                        secondary = if (a.financeCanProcess) "Review, adjust and approve for payment"
                        else "Read-only (expenses.read)",
                        leading = { Icon(Icons.Outlined.AccountBalance, null) },
                    ) { nav.navigate(XRoutes.FINANCE) }
                }
            }
        }
        if (a.claims) {
            item {
                Section("More") {
                    ListRow(
                        "Card transactions", "Unreported company card charges",
                        leading = { Icon(Icons.Outlined.CreditCard, null) },
                    ) { nav.navigate(XRoutes.CARDS) }
                    ListRow(
                        "Travel requests", "Pre-trip approval with estimates",
                        leading = { Icon(Icons.Outlined.Flight, null) },
                    ) { nav.navigate(XRoutes.TRAVEL) }
                    ListRow(
                        "Cash advances", "Request, status and balance",
                        leading = { Icon(Icons.Outlined.Payments, null) },
                    ) { nav.navigate(XRoutes.ADVANCES) }
                }
            }
        }
    }
}

@Composable
private fun QuickAction(icon: ImageVector, label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Every quick action gets weight(1f) from the row, so the three cards split the width evenly.
    // The minimum height keeps cards with short labels at least 92dp tall.
    ElevatedCard(onClick, modifier = modifier.heightIn(min = 92.dp)) {
        Column(
            Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
            Text(label, style = MaterialTheme.typography.labelLarge, textAlign = TextAlign.Center)
        }
    }
}

@Composable
fun ReportListRow(r: ReportRow, waiting: Boolean = false, showEmployee: Boolean = false, onClick: () -> Unit) {
    // Blank parts are turned into null and dropped, so separators never double up. With a blank
    // number, showEmployee false and a non-blank date range, the secondary line is just the range.
    // If all three parts are dropped, it is an empty string.
    ListRow(
        primary = r.name,
        secondary = listOfNotNull(
            r.number.ifBlank { null },
            if (showEmployee) "${r.employeeName} (${r.employeeCode})" else null,
            Dates.range(r.startDate, r.endDate).ifBlank { null },
        ).joinToString(" · "),
        trailing = {
            Text(rupees(r.totalClaimed), style = MaterialTheme.typography.titleSmall)
            if (waiting) WaitingChip() else ReportStatusChip(r.status)
        },
        onClick = onClick,
    )
}

@Composable
fun FailedOps(failed: List<ExpenseOp>) {
    // Each retry is launched in a scope tied to this composable, so leaving the screen cancels
    // retries still running.
    val x = expenseModule()
    val scope = rememberCoroutineScope()
    Callout("Not accepted by the server:", Tone.Danger) {
        failed.forEach { op ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null lastError leaves the text ending in ": " with nothing after it.
                Text(
                    "${op.label}: ${op.lastError ?: ""}",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                )
                // launchCatching swallows any non-cancellation error from retryOp, so a failed
                // retry gives no feedback here beyond what the queue state shows afterwards.
                TextButton({ scope.launchCatching { x.retryOp(op) } }) { Text("Retry") }
            }
        }
    }
}

/** Links to the secondary screens and settings. */
@Composable
fun MoreScreen(nav: NavHostController) {
    val x = expenseModule()
    val access by x.access.collectAsState()
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // While access is still null, the comparison is false, so only the Settings row shows
        // until access arrives.
        if (access?.claims == true) {
            ListRow(
                "Captured receipts", "Quick captures waiting to be attached",
                leading = { Icon(Icons.Outlined.Inbox, null) },
            ) { nav.navigate(XRoutes.INBOX) }
            ListRow(
                "GPS mileage trip", "Record a drive and claim it",
                leading = { Icon(Icons.Outlined.Route, null) },
            ) { nav.navigate(XRoutes.TRIP) }
            ListRow(
                "Card transactions", "Unreported company card charges",
                leading = { Icon(Icons.Outlined.CreditCard, null) },
            ) { nav.navigate(XRoutes.CARDS) }
            ListRow(
                "Travel requests", "Pre-trip approval with estimates",
                leading = { Icon(Icons.Outlined.Flight, null) },
            ) { nav.navigate(XRoutes.TRAVEL) }
            ListRow(
                "Cash advances", "Request, status and balance",
                leading = { Icon(Icons.Outlined.Payments, null) },
            ) { nav.navigate(XRoutes.ADVANCES) }
        }
        // Settings sits outside the claims check and is shown to every user, including those with
        // no expense access.
        ListRow(
            "Settings", "Fingerprint unlock, notifications, company, sign out",
            leading = { Icon(Icons.Outlined.Settings, null) },
        ) { nav.navigate("settings") }
    }
}

/** Launches [block], ignoring any failure other than cancellation. */
fun CoroutineScope.launchCatching(block: suspend () -> Unit): Job = launch {
    // Cancellation is rethrown so the returned Job ends as cancelled; any other exception lets the
    // Job complete normally.
    try {
        block()
    } catch (c: CancellationException) {
        throw c
    } catch (e: Exception) {
        // Failure is ignored.
    }
}

/**
 * Each pair is a filter key and its label. Every key except "all" has its own branch in
 * matchesFilter, and "all" falls through to the else branch there.
 */
val REPORT_FILTERS = listOf(
    "all" to "All",
    "open" to "Open",
    "submitted" to "Pending approval",
    "finance" to "With finance",
    "paid" to "Approved / paid",
)

/**
 * Any key not listed, including "all" or an unknown string, matches every report.
 */
fun matchesFilter(r: ReportRow, f: String): Boolean = when (f) {
    "open" -> ReportStatus.EDITABLE.contains(r.status)
    "submitted" -> r.status == ReportStatus.SUBMITTED
    "finance" -> ReportStatus.PROCESSABLE.contains(r.status)
    "paid" -> r.status == ReportStatus.APPROVED_FOR_PAYMENT || r.status == ReportStatus.PAID
    else -> true
}

/** Remember + load for a module-dependent loader. Reloads when any key changes. */
@Composable
fun <T : Any> rememberX(vararg keys: Any?, loader: suspend ExpenseModule.() -> T): LoadState<T> {
    val x = expenseModule()
    val scope = rememberCoroutineScope()
    // The LoadState is created once per set of keys, and the loader lambda it captures is the one
    // from that composition. Values the loader reads must therefore be passed as keys, or later
    // changes to them will not be seen. The loader runs with x as its receiver.
    val state = remember(*keys) { LoadState(scope) { x.loader() } }
    // Keying on state makes this effect run reload once for each new LoadState. It also cancels
    // the previous load when the keys change.
    LaunchedEffect(state) { state.reload() }
    return state
}

package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.norvorix.core.ui.common.LoadView
import com.norvorix.core.ui.common.LocalSnackbar
import com.norvorix.feature.expenses.data.ReportRow
import kotlinx.coroutines.launch

// Finance tabs: key, label, and the comma-separated statuses used for the count and the list filter.
private val FINANCE_TABS = listOf(
    Triple("process", "To process", "approved,processing"),
    Triple("payment", "For payment", "approved_for_payment"),
    Triple("pending", "Pending approval", "submitted"),
    Triple("all", "All", ""),
    Triple("travel", "Trips & advances", ""),
)

// Finance review screen: status tabs with counts, search, report and travel lists,
// bulk approval bar and confirmation dialog.
@Composable
fun FinanceScreen(nav: NavHostController) {
    val mod = expenseModule()
    val access by mod.access.collectAsState()
    // This is false while access is still null, so the screen stays read-only until access has
    // loaded.
    val canProcess = access?.financeCanProcess == true
    val scope = rememberCoroutineScope()
    val snack = LocalSnackbar.current

    var tab by remember { mutableStateOf("process") }
    var q by remember { mutableStateOf("") }
    // q is the live field text and search is the trimmed query submitted with the icon, so typing
    // alone never refetches the list.
    var search by remember { mutableStateOf("") }

    // This is refetched on every tab change. If the call fails, the map is empty and every counted
    // chip shows (0).
    val counts = rememberX("x-fin-counts", tab) { runCatching { repo.call { financeCounts() } }.getOrDefault(emptyMap()) }

    // tab only takes keys from FINANCE_TABS, so first always finds a match; the "all" and "travel"
    // tabs give a blank status.
    val status = FINANCE_TABS.first { it.first == tab }.third
    val listState = rememberX("x-fin-list", tab, search) {
        if (tab == "travel") emptyList()
        else repo.call { financeList(status, search) }
    }
    val travel = rememberX("x-fin-travel", tab) {
        if (tab == "travel") repo.call { travelInbox() } else emptyList()
    }

    val picked = remember { mutableStateListOf<ReportRow>() }
    var confirmBulk by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val c = counts.data ?: emptyMap()
            FINANCE_TABS.forEach { (k, l, s) ->
                val count = if (s.isBlank()) null else s.split(',').sumOf { c[it] ?: 0 }
                // The selection is cleared on every tab switch, so the bulk bar can only appear on
                // the payment tab.
                FilterChip(selected = tab == k, onClick = { tab = k; picked.clear() },
                    label = { Text(if (count != null) "$l ($count)" else l) })
            }
        }
        if (tab != "travel") {
            OutlinedTextField(q, { q = it }, singleLine = true,
                trailingIcon = { IconButton(onClick = { search = q.trim() }) { Icon(Icons.Filled.Search, "Search") } },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), placeholder = { Text("Search by reference") })
        }
        if (!canProcess) Text("Read-only: you can view expenses but not process them.",
            style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))

        if (tab == "travel") {
            LoadView(travel, modifier = Modifier.weight(1f)) { rows ->
                if (rows.isEmpty()) item { Text("No trips or advances", Modifier.padding(16.dp)) }
                // The key combines type and id, so a trip and an advance with the same id stay
                // distinct lazy-list keys.
                items(rows, key = { it.type + it.id }) { t ->
                    ElevatedCard(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
                        Column(Modifier.padding(12.dp)) {
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                Text(t.ref, fontWeight = FontWeight.SemiBold)
                                Text(t.type, style = MaterialTheme.typography.labelSmall)
                            }
                            // The arrow is added only when both ends are non-empty.
                            Text(if (t.type == "advance") "Advance: ${t.amount} ${t.currency}"
                                 else t.name + "${t.from}${if (t.from.isNotEmpty() && t.to.isNotEmpty()) " → " else ""}${t.to}",
                                style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            Text(t.status, style = MaterialTheme.typography.labelSmall)
                            if (canProcess) {
                                TextButton(onClick = {
                                    scope.launch {
                                        // The travel list is reloaded only on success. A failure
                                        // shows its message, or "Failed" when there is none.
                                        runCatching { mod.repo.call { processTravel(t.type, t.id) } }
                                            .onSuccess { snack.showSnackbar("Done"); travel.reload() }
                                            .onFailure { snack.showSnackbar(it.message ?: "Failed") }
                                    }
                                }) { Text("Process") }
                            }
                        }
                    }
                }
            }
        } else {
            LoadView(listState, modifier = Modifier.weight(1f)) { rows ->
                if (rows.isEmpty()) item { Text("No expenses", Modifier.padding(16.dp)) }
                items(rows, key = { it.id }) { r ->
                    ElevatedCard(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).clickable { nav.navigate("review/${r.id}") }) {
                        Column(Modifier.padding(12.dp)) {
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                // Checkboxes appear only on the payment tab and only for users who
                                // can process.
                                if (tab == "payment" && canProcess) Checkbox(checked = r in picked, onCheckedChange = { ch -> if (ch) picked.add(r) else picked.remove(r) })
                                Column(Modifier.weight(1f)) {
                                    Text(r.name, fontWeight = FontWeight.SemiBold)
                                    Text(r.title + " · " + "${r.total} ${r.currency}", style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                    // At most the first 10 characters of submittedAt are shown.
                                    // The separator is dropped when it is empty.
                                    Text(r.userName + if (r.submittedAt.isNotEmpty()) " · ${r.submittedAt.take(10)}" else "", style = MaterialTheme.typography.labelSmall)
                                }
                                Text(r.status, style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                }
            }
        }
        if (picked.isNotEmpty()) {
            Surface(tonalElevation = 3.dp) {
                Button(onClick = { confirmBulk = true }, modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(12.dp).heightIn(min = 52.dp)) {
                    Text("Approve ${picked.size} for payment")
                }
            }
        }
    }
    if (confirmBulk) AlertDialog(onDismissRequest = { confirmBulk = false }, confirmButton = {
        TextButton(onClick = {
            scope.launch {
                // A failed call reports 0 approved, but the selection is still cleared and the
                // dialog closed.
                val n = runCatching { mod.repo.call { approveForPayment(picked.map { it.id }) } }.getOrDefault(0)
                // The counts are reloaded too, since the chips show per-status totals that the
                // approval changes.
                snack.showSnackbar("Approved $n for payment"); picked.clear(); confirmBulk = false; listState.reload(); counts.reload()
            }
        }) { Text("Approve") }
    }, dismissButton = { TextButton(onClick = { confirmBulk = false }) { Text("Cancel") } },
        title = { Text("Approve ${picked.size} for payment?") }, text = { Text("The finance team will then pay these reports.") })
}

/*
 * Shows a list of credit cards in which one card at a time can be expanded to show its
 * transactions, and an open, unlogged transaction can be picked and filed into an expense report.
 * CardsScreen holds all the UI state in local remember slots: which card is expanded, the two
 * transaction filters, the picked transaction, and the report, type and personal-amount fields.
 * Picking a transaction puts ReportFields and AddButton under the expanded card, and AddButton is
 * given a setter so it can clear the pick. The Add button uses a CardTxn whose id is "none" as a
 * marker, which opens a dialog that leads to openNewReport.
 */
package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.norvorix.core.Money
import com.norvorix.core.ui.common.LoadState
import com.norvorix.core.ui.common.Faint
import com.norvorix.core.ui.common.act
import com.norvorix.feature.expenses.ExpenseModule
import com.norvorix.feature.expenses.data.CardTxn
import com.norvorix.feature.expenses.data.ExpenseConfig
import com.norvorix.feature.expenses.data.ExpenseTypeLite
import com.norvorix.feature.expenses.data.ReportRow
import kotlinx.coroutines.CoroutineScope

// ===================== Credit cards =====================

@Composable
fun CardsScreen(x: ExpenseModule, nav: NavHostController, snackbar: SnackbarHostState, scope: CoroutineScope) {
    // The card list drives the screen, while cfg and reports are only passed on to ReportFields.
    val data = rememberLoad { x.creditCards() }
    val cfg = rememberLoad { x.expenseConfig() }
    val reports = rememberLoad { x.openReports() }
    // isOpen limits the list to open items and isAll widens it to every billing cycle; both are
    // passed to cardTransactions.
    var isOpen by remember { mutableStateOf(false) }
    var isAll by remember { mutableStateOf(false) }
    var card by remember { mutableStateOf<CardRow?>(null) }
    // Holds the transaction picked for filing. The id "none" marks a manual entry, which shows the
    // dialog instead of the inline fields.
    var adding by remember { mutableStateOf<CardTxn?>(null) }
    // These three are kept as MutableState objects rather than delegated vars so that ReportFields
    // and AddButton can read and write the same values.
    val reportId = remember { mutableStateOf<String?>(null) }
    val typeId = remember { mutableStateOf("") }
    val personal = remember { mutableStateOf("0") }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        DemoBanner(data, snackbar, scope)
        AppListHeader("Cards") {
            Button(
                onClick = { reportId.value = null; personal.value = "0"; adding = CardTxn("none", null, "", "new manual entry", 0) },
                modifier = Modifier.testTag(Testable.FAB),
                shape = RoundedCornerShape(12.dp),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            ) { Icon(Icons.Default.Add, null); Spacer(Modifier.width(6.dp)); Text("Add", style = MaterialTheme.typography.labelLarge) }
        }
        Spacer(Modifier.height(8.dp))
        AsyncView(data, "cards") {
            LazyColumn(contentPadding = PaddingValues(bottom = 88.dp)) {
                // Items are keyed by card id, so ids must be unique. The test tags use the list
                // index instead.
                itemsIndexed(it, key = { _, c -> c.id }) { i, c ->
                    Card(Modifier.fillMaxWidth().padding(bottom = 8.dp).testTag("cards.card.$i").clickable { isOpen = false; card = if (card?.id == c.id) null else c }) {
                        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) { Text("${c.issuer} •• ${c.last4}", fontWeight = FontWeight.Bold); Text("Bill ${c.cycle} · Due ${c.due} · ${c.activeCount} active", style = MaterialTheme.typography.bodySmall) }
                            Text(c.outstanding, fontWeight = FontWeight.Bold, color = Tan)
                            // Same toggle as the card tap. It is checked after card is reassigned,
                            // so a collapse (card no longer c) also drops the picked transaction.
                            IconButton(onClick = { isOpen = false; card = if (card?.id == c.id) null else c; if (card?.id != c.id) adding = null }) { Icon(if (card?.id == c.id) Icons.Default.ExpandLess else Icons.Default.ExpandMore, "Expand") }
                        }
                    }
                    if (card?.id == c.id) {
                        // Transactions are requested for this card with the current filter flags,
                        // so flipping either chip changes which list is shown.
                        AsyncView(x.cardTransactions(c.id, isOpen, isAll), "txns") { txns ->
                            Card(Modifier.fillMaxWidth().padding(bottom = 8.dp, start = 24.dp)) {
                                Column {
                                    Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                                        // Leaving open-only mode clears the pick, because the Add
                                        // buttons only appear in that mode.
                                        FilterChip(selected = isOpen, onClick = { isOpen = !isOpen; adding = null }, label = { Text(if (isOpen) "Open items only" else "All transactions") })
                                        FilterChip(selected = isAll, onClick = { isAll = !isAll }, modifier = Modifier.padding(start = 6.dp), label = { Text("All cycles") })
                                    }
                                    txns.forEachIndexed { ti, t ->
                                        Row(Modifier.fillMaxWidth().testTag("cards.txn.$ti").background(if (adding?.id == t.id) Yellow.copy(alpha = 0.18f) else Color.Transparent).padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                                            Column(Modifier.weight(1f)) { Text(t.desc, style = MaterialTheme.typography.bodySmall); Text("${t.date} · ${t.status}", style = MaterialTheme.typography.labelSmall, color = Muted) }
                                            Text(t.amount, fontWeight = FontWeight.Bold, color = Tan)
                                            // Only rows with no loggedTo value can be picked, and
                                            // only while open-only is on. Tapping the picked row
                                            // again cancels the pick.
                                            if (t.loggedTo == null && isOpen) TextButton(onClick = { adding = if (adding?.id == t.id) null else t }) { Text(if (adding?.id == t.id) "Cancel" else "Add →") }
                                        }
                                    }
                                    // isOpen is checked first, then isAll. For example, isOpen
                                    // false and isAll true gives "No transactions in this card."
                                    if (txns.isEmpty()) Faint(if (isOpen) "No unreported transactions." else if (isAll) "No transactions in this card." else "No current-cycle transactions. Use \"All cycles\" to see earlier bills.")
                                }
                            }
                        }
                        // The "none" marker is filtered out here, so the manual-entry choice never
                        // shows the inline fields. The fields appear only under the expanded card.
                        adding?.takeIf { it.id != "none" }?.let { t ->
                            ReportFields(reports, cfg, reportId, typeId, personal)
                            AddButton(scope, snackbar, x, t, data, reportId, personal, { adding = it }, typeId)
                        }
                    }
                }
                // Shown in the LazyColumn when the loaded card list is empty.
                if (it.isEmpty()) item { Faint("No credit cards.") }
            }
        }
    }
    // Shown outside the list, so it appears even when no card is expanded.
    if (adding?.id == "none") {
        AlertDialog(onDismissRequest = { adding = null }, title = { Text("Add new manual entry") },
            confirmButton = { TextButton(onClick = { openNewReport(nav) { adding = it } }, enabled = true) { Text("New report") } },
            dismissButton = { TextButton(onClick = { adding = null }) { Text("Cancel") } })
    }
}

/**
 * Clears adding before navigating, so the dialog is gone when the user returns.
 */
private fun openNewReport(nav: NavHostController, setAdding: (CardTxn?) -> Unit) {
    setAdding(null)
    nav.navigate(XRoutes.REPORT_NEW)
}

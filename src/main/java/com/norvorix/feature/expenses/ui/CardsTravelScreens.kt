package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.norvorix.core.ui.common.Empty
import com.norvorix.core.ui.common.Faint
import com.norvorix.core.ui.common.LoadView
import com.norvorix.core.ui.common.LocalSnackbar
import com.norvorix.feature.expenses.data.CardTxn
import com.norvorix.feature.expenses.data.MyCards
import com.norvorix.feature.expenses.data.ReportRow

@Composable
fun CardsScreen(nav: NavHostController) {
    val module = expenseModule()
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current
    // Default to the "to-report" filter.
    var all by remember { mutableStateOf(false) }
    // Keyed on the filter as well as the name, so switching chips reloads the list for the new
    // filter.
    val data = rememberX("x-cards", all) { repo.call<MyCards> { myCards(all) } }
    // Only reports that can still be edited are offered as targets.
    val reports = rememberX("x-cards-reports") { repo.call<List<ReportRow>> { reports() }.filter { r -> r.editable } }
    val cfg = rememberX("x-config") { config() }

    var adding by remember { mutableStateOf<CardTxn?>(null) }
    LoadView(data) { d ->
        if (d.cards.isNotEmpty()) item { Faint(d.cards.joinToString(" · ") { it.programmeName + " •••• " + it.last4 }) }
        item {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                FilterChip(
                    selected = !all,
                    onClick = { all = false },
                    label = { Text("To report") },
                )
                FilterChip(
                    selected = all,
                    onClick = { all = true },
                    label = { Text("All") },
                )
            }
        }
        // The empty message depends on the filter, because an empty "To report" list means every
        // charge is already reported.
        if (d.transactions.isEmpty()) item {
            Empty(if (all) "No card transactions." else "Nothing to report — every card charge is in a report.")
        }
        // Keying by id keeps each row's state with its transaction across reloads; Compose rejects
        // duplicate keys, so ids must be unique.
        items(d.transactions, key = { it.id }) { t ->
            cardTxnItem(t, scope, snackbar, module, data, adding, { adding = it })
        }
    }

    // A non-null transaction opens the dialog and setting it back to null closes it. These
    // remembered values leave composition on close, so each reopening starts with no report
    // chosen.
    adding?.let { t ->
        val reportId = remember { mutableStateOf<Int?>(null) }
        // Pre-filled with the suggested category.
        val typeId = remember { mutableStateOf(t.suggestedTypeId) }
        val personal = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { adding = null },
            confirmButton = { dialogConfirmButton(scope, snackbar, module, t, data, reportId, personal, adding = { adding = null }, typeId) },
            dismissButton = {
                Row {
                    // The dialog is cleared before navigating, so it is not still open on return.
                    TextButton(onClick = { adding = null; nav.navigate(Routes.REPORT_NEW) }) { Text("New report") }
                    TextButton(onClick = { adding = null }) { Text("Cancel") }
                }
            },
            title = { Text("Add ${rupees(t.amount)} to a report") },
            text = { dialogTextContent(reports, cfg, reportId, typeId, personal) },
        )
    }
}

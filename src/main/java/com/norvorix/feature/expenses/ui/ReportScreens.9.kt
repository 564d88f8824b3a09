package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.navigation.NavHostController
import com.norvorix.core.ui.common.Faint
import com.norvorix.core.ui.common.LoadView

/**
 * Lets the user choose an editable report for a receipt or a mileage entry,
 * or create a new report in place.
 */
@Composable
fun PickReportScreen(nav: NavHostController, purpose: String, ref: String) {
    val x = expenseModule()
    // Inbox picks are handled entirely by InboxScreen.
    if (purpose == "inbox") { InboxScreen(nav, ref); return }

    // Closes the picker and opens the chosen report, then its mileage or expense entry.
    fun go(reportId: String) {
        // Pops the picker first, so it is not left under the report.
        nav.popBackStack()
        // For trips, also removes the "x/trip" destination and everything above it, so Back from
        // the new entry does not return to the trip screen.
        if (purpose == "trip") nav.popBackStack("x/trip", inclusive = true)
        nav.navigate(XRoutes.report(reportId))
        if (purpose == "trip") nav.navigate(XRoutes.mileage(reportId, ref = ref))
        else nav.navigate(XRoutes.entry(reportId, ref = ref))
    }

    val data = rememberX("x-pick", purpose) {
        // Only reports that can still be edited are offered.
        repo.call { r -> r.getReports("ALL") }.filter { it.editable }
    }
    val createNew = remember { mutableStateOf(false) }
    // The new-report form is drawn in place of the list; once created, the flag is cleared and
    // navigation proceeds as if the new report had been picked.
    if (createNew.value) {
        ReportFormScreen(nav, null, onCreated = { newId ->
            createNew.value = false
            go(newId)
        })
        return
    }
    LoadView(data) { rows ->
        item { Faint(if (purpose == "trip") "Which report should the mileage go into?" else "Which report should this receipt go into?") }
        items(rows, key = { it.id }) { r -> ReportItemRow(r, nav, purpose, ref) }
        item {
            OutlinedButton(onClick = { createNew.value = true }, modifier = Modifier.fillMaxWidth()
            ) { Text("+ Create a new report", fontWeight = FontWeight.Bold) }
        }
        // Shown only while queued operations remain unsynced.
        if (x.queue.ops.isNotEmpty()) item { PendingSyncBadge() }
    }
}

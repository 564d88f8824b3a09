package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.norvorix.core.ui.common.LoadView
import com.norvorix.core.ui.common.LocalSnackbar
import com.norvorix.core.ui.common.Segmented
import kotlinx.coroutines.launch

private val FINANCE_TABS = listOf(
  Triple("process", "To process", "approved,processing"),
  Triple("payment", "For payment", "approved_for_payment"),
  Triple("pending", "Pending approval", "submitted"),
  Triple("all", "All", ""),
  Triple("travel", "Trips & advances", ""))

/** Manager approval inbox — segmented inbox of expense reports (with bulk approve) +
 *  travel requests/advances. */
@Composable fun ApprovalsScreen(nav: NavHostController) {
  val x = expenseModule()
  val scope = rememberCoroutineScope()
  val snackbar = LocalSnackbar.current
  val tab = remember { mutableStateOf("reports") }
  val data = rememberX("x-approvals") {
    // travel items are optional: a failure there still shows the reports
    Inbox(repo.call(approvalsDataReports()),
      runCatching { repo.call(approvalsDataTravel()) }.getOrElse { emptyList() })
  }
  val picked = remember { mutableStateListOf<String>() }        // multi-select report ids (bulk approve)
  val bulk = remember { mutableStateOf(false) }
  Column(Modifier.fillMaxSize()) {
    LoadView(data, Modifier.weight(1f)) { inbox ->
      item { Segmented(listOf("reports" to "Reports (${inbox.reports.size})",
        "travel" to "Trips & advances (${inbox.travel.size})"), tab.value, { tab.value = it; picked.clear() }) }
      if (tab.value == "reports") {
        if (inbox.reports.isEmpty()) item { EmptyView("Inbox zero", "No reports waiting for your approval.") }
        // Keyed by reportId so each row's state follows its report when the list reloads.
        items(inbox.reports, key = { it.reportId }) { r ->
          val on = r.reportId in picked
          Row(Modifier.fillMaxWidth()
              .clickable { nav.navigate("report-approval/${r.reportId}") }
              .background(if (on) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface)
              .padding(if (TouchTarget.isCompact()) 14.dp else 12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
              Text(r.reportNumber ?: "Report", fontWeight = FontWeight.SemiBold)
              Text(r.requestor ?: "", style = MaterialTheme.typography.bodySmall)
              // A missing total shows a dash, and a missing currency is formatted as USD.
              Text(r.totalAmount?.let { fmtAmt(it, r.currency ?: "USD") } ?: "—", fontWeight = FontWeight.SemiBold)
            }
            // Ticking only changes the selection; tapping elsewhere on the row opens the report
            // instead.
            Checkbox(on, { checked -> if (checked) picked += r.reportId else picked -= r.reportId })
          }
        }
      } else {
        if (inbox.travel.isEmpty()) item { EmptyView("Inbox zero", "No travel requests or advances waiting.") }
        // The key joins type and id so an advance and a travel request with the same id stay
        // distinct keys in the lazy list.
        items(inbox.travel, key = { it.type + it.id }) { t ->
          ListCell("${if (t.type == "advance") "Advance" else "Travel request"} — ${t.requestNumber ?: ""}",
            subtitle = t.requestorName,
            meta = listOf(t.tripName, t.requestedAmount?.let { fmtAmt(it, t.currency ?: "USD") }),
            kindLabel = t.type?.replaceFirstChar(Char::titlecase), status = t.status,
            onClick = { if (t.type == "advance") nav.navigate("trip/${t.id}/edit") else nav.goTrip(t.id) })
        }
      }
    }
    // Shown only while at least one report is picked.
    if (picked.isNotEmpty()) {                         // sticky bulk action bar
      Surface(tonalElevation = 3.dp) {
        Button(onClick = { bulk.value = true }, modifier = Modifier.fillMaxWidth().navigationBarsPadding()
          .padding(12.dp).heightIn(min = 52.dp)) {
          Text("Approve ${picked.size} report${if (picked.size == 1) "" else "s"}")
        }
      }
    }
  }
  if (bulk.value) {
    DecisionDialog("approve", "Approve ${picked.size} reports?", onDismiss = { bulk.value = false },
      onConfirm = { comment ->
        scope.launch {
          // toList() snapshots the selection, so the request carries the ids picked at confirm
          // time even if the state list changes while the call runs.
          guarded { x.repo.approvalBulk(picked.toList(), "approve", comment) }.onSuccess {
            // Success clears the picks before reloading, so no approved id stays selected; on
            // failure the dialog closes but the picks are kept, so a retry needs no reselection.
            picked.clear(); bulk.value = false; data.reload(); snackbar.show("Approved")
          }.onFailure { snackbar.show(it.toUserMessage("Could not approve")); bulk.value = false }
        }
      })
  }
}

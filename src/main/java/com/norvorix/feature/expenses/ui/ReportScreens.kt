package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.norvorix.core.ui.common.LoadView
import com.norvorix.feature.expenses.data.ReportRow

// Lists the saved reports and the reports still queued offline, with filter
// chips that narrow them and a button that opens a new report.
@Composable
fun ReportsScreen(nav: NavHostController) {
    val x = expenseModule()
    val queue by x.queue.value.collectAsState()
    var filter by remember { mutableStateOf("all") }
    val data = rememberX("x-reports") { repo.call { it.reports() } }
    Box(Modifier.fillMaxSize()) {
        LoadView(data) { rows ->
            item {
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Only the "all" chip shows a count, and it counts every saved row but no
                    // queued ones. With 12 saved rows it reads "$l (12)".
                    REPORT_FILTERS.forEach { (k, l) ->
                        FilterChip(selected = filter == k, onClick = { filter = k }, label = { Text(if (k == "all") "$l (${rows.size})" else l) })
                    }
                }
            }
            // Queued "create_report" operations are listed above the saved rows and ignore the
            // selected filter. Each one uses "local:<clientId>" both as its row id and in the
            // route it opens.
            val offline = queue.ops.filter { it.type == "create_report" }
            for (op in offline) {
                item {
                    // A queued row is flagged while its state is "waiting". Saved rows always pass
                    // false.
                    ReportListRow(
                        ReportRow("local:${op.clientId}", "", op.report?.name ?: "New report", startDate = op.report?.startDate, endDate = op.report?.endDate),
                        op.state == "waiting",
                    ) { nav.navigate(XRoutes.report("local:${op.clientId}")) }
                }
            }
            val shown = rows.filter { matchesFilter(it, filter) }
            // The empty message appears only when no saved row matches and nothing is queued, so
            // queued reports alone keep it hidden.
            if (shown.isEmpty() && offline.isEmpty()) item { Empty("No reports in this view") }
            items(shown, key = { it.id }) { r ->
                ReportListRow(r, false) { nav.navigate(XRoutes.report(r.id)) }
            }
            // This leaves room after the last row, since the button is drawn over the list at the
            // bottom end.
            item { Spacer(Modifier.height(72.dp)) }
        }
        ExtendedFloatingActionButton(
            text = { Text("New report") },
            icon = { Icon(Icons.Filled.Add, null) },
            onClick = { nav.navigate("x/report-new") },
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
        )
    }
}

package com.norvorix.finance.ui.pay

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.norvorix.core.ui.common.LoadView
import com.norvorix.core.ui.common.rememberLoad

@Composable
private fun Payslips(nav: NavHostController) {
    // Keyed load: the slip list is fetched once per "payslips" key through the session's API.
    val data = rememberLoad("payslips") { session.api { payslips() } }
    LoadView(data) { slips ->
        if (slips.isEmpty()) item { Empty("No payslips posted yet.") }
        // Lazy list keys must be unique, so two slips with the same runId would break the list;
        // the key also keeps each card's state tied to its run.
        items(slips, key = { it.runId }) { s ->
            Card(Modifier.fillMaxWidth().clickable { nav.navigate("payslip/${s.runId}") }) {
                Column(Modifier.padding(20.dp)) {
                    Text(s.runLabel, style = MaterialTheme.typography.titleSmall)
                    Text("Net paid", style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(m.fmt(s.netPay), style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

@Composable
fun Payslip(runId: String) {
    TrackScreen(AppScreen.PAYSLIPS)
    val data = rememberLoad { api.payslip(runId) }
    LoadView(data) { d ->
        Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(20.dp)) {
            Text(d.run.label, style = MaterialTheme.typography.titleMedium)
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("Gross pay"); Text(m.fmt(d.slip.gross), fontWeight = FontWeight.Bold)
            }
            Cell("Allowances & add-backs — ${m.fmt(d.slip.addbacks)}")
            d.allowances.forEach { Text("  ${it.name} — ${m.fmt(it.amount)}") }
            // The header total adds cash advances to deductions, so it reads the two combined, not
            // deductions alone.
            Cell("Deductions & cash advances — ${m.fmt(d.slip.deductions + d.slip.advances)}", Modifier.padding(top = 8.dp))
            d.deductions.forEach { Text("  ${it.kind}: ${it.itemDate} — ${m.fmt(it.amount)}") }
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("Net paid", style = MaterialTheme.typography.titleMedium)
                // Net comes from slip.netPay as given and is not recomputed from the figures
                // above.
                Text(m.fmt(d.slip.netPay), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            }
        } }
    }
}

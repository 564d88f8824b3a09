package com.norvorix.finance.ui.pay

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.norvorix.core.Money
import com.norvorix.core.data.remote.SlipLine
import com.norvorix.core.ui.common.Faint
import com.norvorix.core.ui.common.LoadView
import com.norvorix.core.ui.common.rememberLoad

// Card body for a pay slip section: header, one merged row per line, then the total.
@Composable
private fun ColumnScope.LinesContent(title: String, rows: List<SlipLine>, total: Long) {
    Row {
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        Faint("Amount")
    }
    HorizontalDivider()
    // Each row merges its semantics so a screen reader reads name and amount as one item. An empty
    // list still shows the header, both dividers and the total.
    rows.forEach { l ->
        Row(Modifier.semantics(mergeDescendants = true) {}) {
            Text(l.name, Modifier.weight(1f)); Text(Money.format(l.amount, false))
        }
    }
    HorizontalDivider()
    // The total is shown as passed in and is never summed from rows.
    Row(Modifier.semantics(mergeDescendants = true) {}) {
        Text("Total", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
        Text(Money.format(total, false), fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun TaxStatementView(fy: String) {
    // The load is remembered under "tax" and fy, which ties it to this year.
    val state = rememberLoad("tax", fy) { session.api { fetchTaxStatement(fy) } }
    LoadView(state) { d -> taxContent(d) }
}

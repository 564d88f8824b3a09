package com.norvorix.finance.ui.pay

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.norvorix.core.Money
import com.norvorix.core.data.remote.TaxStatement
import com.norvorix.core.ui.common.AppCard
import com.norvorix.core.ui.common.Empty
import com.norvorix.core.ui.common.Section

// Salary section of the tax statement: a header row, one row per month and a totals row.
@Composable
private fun LazyItemScope.taxContentItem(d: TaxStatement) {
    Section("Salary this year") {
        // With no months, only the message is shown, not the header or totals row.
        if (d.months.isEmpty()) {
            Empty("No posted payroll in this year yet.")
        } else {
            AppCard {
                Row {
                    // Every column in the header, month and total rows has weight 1f, so the
                    // columns line up. Changing one weight without the others misaligns the table.
                    Text("Month", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                    Text("Gross", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                    Text("Net", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                }
                d.months.forEach { m ->
                    // Each row is read out as a single item by accessibility services.
                    Row(Modifier.semantics(mergeDescendants = true) {}) {
                        Text(m.label, Modifier.weight(1f))
                        Text(Money.format(m.gross, false), Modifier.weight(1f))
                        Text(Money.format(m.netPay, false), Modifier.weight(1f))
                    }
                }
                HorizontalDivider()
                // The totals row is merged like the month rows so it is read out as one item. Its
                // figures come from d.totals and are not summed from the rows above.
                Row(Modifier.semantics(mergeDescendants = true) {}) {
                    Text("Total", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                    Text(Money.format(d.totals.gross, false), Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                    Text(Money.format(d.totals.netPay, false), Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

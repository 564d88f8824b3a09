package com.norvorix.finance.ui.pay

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.norvorix.core.Money
import com.norvorix.core.data.remote.TaxStatement
import com.norvorix.core.ui.common.AppCard
import com.norvorix.core.ui.common.Section

// Tax section of the pay list: the tax computation lines, TDS and balance.
// Each row merges its descendants so accessibility services read it as one unit.
private fun LazyListScope.taxContent(d: TaxStatement) {
    item { Section("Savings declaration (80/lakh cap)") { SavingsDeclarationCard(api = null, onSaved = {}) } }
    // When the statement has no tax data, the whole computation section is left out, while the
    // savings declaration above always shows.
    d.tax?.let { t ->
        item {
            Section("Tax computation (${t.form} Part B, ${t.taxYear})") {
                AppCard {
                    // Lines render in the order the statement gives them; an empty list still
                    // leaves the TDS and balance rows.
                    t.computation.lines.forEach { l ->
                        Row(Modifier.semantics(mergeDescendants = true) {}) {
                            Text(l.label, Modifier.weight(1f))
                            Text(Money.format(l.amount, false))
                        }
                    }
                    Row(Modifier.semantics(mergeDescendants = true) {}) {
                        Text("TDS deducted", Modifier.weight(1f))
                        Text(Money.format(t.tdsDeducted, false))
                    }
                    HorizontalDivider()
                    Row(Modifier.semantics(mergeDescendants = true) {}) {
                        Text("Balance tax", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                        // Unlike the rows above, the balance uses Money.format's default second
                        // argument instead of passing false.
                        Text(Money.format(t.balance), fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }
}

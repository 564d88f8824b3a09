package com.norvorix.finance.ui.pay

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.norvorix.core.Dates

@Composable
fun PayScreen(nav: NavHostController) {
    var tab by rememberSaveable { mutableIntStateOf(0) }
    val current = Dates.fyStart(Dates.today())
    // The year is kept as its date text, and chips match it by the same toString.
    var fy by rememberSaveable { mutableStateOf(current.toString()) }
    Column(Modifier.fillMaxSize()) {
        PrimaryTabRow(selectedTabIndex = tab) {
            listOf("Payslips", "Tax", "Declarations").forEachIndexed { i, s -> Tab(selected = tab == i, onClick = { tab = i }, text = { Text(s) }) }
        }
        // Payslips take no year, so the chips are hidden there; the chosen year is kept and
        // reappears on the other tabs.
        if (tab != 0) {
            Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The current financial year and the two before it
                val years = (0..2).map { current.minusYears(it.toLong()) }
                years.forEach { date -> FilterChip(selected = fy == date.toString(), onClick = { fy = date.toString() }, label = { Text(Dates.fyLabel(date)) }) }
            }
        }
        // Declarations sits under key(fy), so picking another year discards its remembered state
        // and builds it fresh, while the tax view just receives the new year as an argument.
        when (tab) {
            0 -> Payslips(nav)
            1 -> TaxStatementView(fy)
            else -> key(fy) { Declarations(fy) }
        }
    }
}

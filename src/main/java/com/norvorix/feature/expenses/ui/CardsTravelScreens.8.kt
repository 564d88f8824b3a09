package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.norvorix.core.ui.common.AppCard
import com.norvorix.core.ui.common.LoadView
import com.norvorix.feature.expenses.ExpenseModule

// Loads the advance rows and travel configuration, then lays out the list and the
// "new advance" action button.
@Composable
fun AdvancesScreen(nav: NavHostController) {
    val data = rememberX("x-advances") { m: ExpenseModule ->
        val rows = m.repo.call(rowsQuery())
        // A failed configuration load only hides the balance card.
        val config = runCatching { m.repo.call(configQuery()) }.getOrNull()
        rows to config
    }
    Box(Modifier.fillMaxSize()) {
        LoadView(data) { (rows, config) ->
            if (config != null) {
                item {
                    AppCard {
                        TotalsBar("Outstanding balance", config.balance.outstanding)
                        // The recovery line appears only for a positive amount; zero hides it.
                        if (config.balance.recoveryDue > 0L) {
                            KeyValue("Due for recovery", rupees(config.balance.recoveryDue))
                        }
                    }
                }
            }
            // The placeholder still sits below the balance card when configuration loaded.
            if (rows.isEmpty()) {
                item { Empty() }
            }
            // Keying by id keeps each row's state tied to its advance across reloads, and Compose
            // requires these keys to be unique within the list.
            items(rows, key = { it.id }) { a ->
                AppListItem(
                    title = a.number,
                    supporting = "${a.purpose} · ${dateOf(a.createdAt)} · ${a.status}",
                    trailing = rupees(a.paidAmount),
                )
            }
            // The action button floats over the list inside the Box, so this trailing space lets
            // the last row scroll clear of it.
            item { Spacer(Modifier.height(80.dp)) }
        }
        ExtendedFloatingActionButton(
            onClick = { nav.navigate("x/advance-new") },
            icon = { Icon(Icons.Default.Add, null) },
            text = { Text("New advance") },
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
        )
    }
}

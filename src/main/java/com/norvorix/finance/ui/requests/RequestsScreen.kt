/*
 * Shows the user's requests under a row of filter chips, where the chosen kind is passed both to
 * the load and to the requests call. A second load builds a leave type lookup that is passed into
 * each row's description.
 */
package com.norvorix.finance.ui.requests

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.norvorix.core.ui.common.LoadView
import com.norvorix.core.ui.common.rememberLoad
import com.norvorix.finance.ui.common.RequestList
import com.norvorix.finance.ui.common.describe

/**
 * Each pair holds the kind sent to the API and its chip label; null means no filter, and the
 * Profile entry sends two kinds joined by a comma.
 */
private val FILTERS = listOf<Pair<String?, String>>(
    null to "All",
    "leave" to "Leave",
    "wfh" to "WFH",
    "regularisation" to "Regularisation",
    "profile,home_location" to "Profile",
)

@Composable
fun RequestsScreen() {
    // Saved with rememberSaveable so the chosen filter survives configuration changes; null
    // selects All.
    var kind by rememberSaveable { mutableStateOf<String?>(null) }
    val data = rememberLoad("requests", kind) { session.api { requests(kind) } }
    // Leave type id to code lookup, used to describe leave requests; empty if the overview can't be loaded.
    val leaveTypes = rememberLoad("leave-codes") {
        runCatching { session.api { leave() } }
            .getOrNull()?.balances?.associate { it.leaveTypeId to it.code } ?: emptyMap()
    }
    Column(Modifier.fillMaxSize()) {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Chip selection compares kinds by equality, and every kind here is distinct, so one
            // chip is highlighted at a time.
            items(FILTERS) { (k, label) ->
                FilterChip(selected = kind == k, onClick = { kind = k }, label = { Text(label) })
            }
        }
        LoadView(data) { rows ->
            item {
                // When the lookup has no data, rows are described with an empty map.
                RequestList(rows, { data.reload() }, { describe(it, leaveTypes.data ?: emptyMap()) })
            }
        }
    }
}

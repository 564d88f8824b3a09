/*
 * Renders an approvals inbox with tabs for reports, claims and advances, fed by the repository's
 * approvals flow, where a tap either opens one item or, in bulk mode, toggles it in a
 * multi-selection. The selection is a state list of (type, id) pairs owned by ApprovalsScreen:
 * ApprovalsList reads it and reports taps back, and ReviewBar passes its typed comment to a
 * callback that approves each pick in turn through decideOrQueue. Picks for which decideOrQueue
 * returns false are counted and announced in a snackbar. DecisionBar offers per-item verdicts as
 * plain string callbacks.
 */
package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SelectAll
import androidx.compose.material3.Button
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norvorix.core.ui.common.LoadState
import com.norvorix.core.ui.common.act
import com.norvorix.feature.expenses.ExpenseModule
import com.norvorix.feature.expenses.local.ExpenseOp
import java.time.Instant
import java.util.UUID

@Composable
fun ApprovalsScreen(x: ExpenseModule, onOpen: (String) -> Unit = {}) {
    // Holds one of the three tab keys and drives both the highlighted tab and the list filter.
    var tab by remember { mutableStateOf("reports") } // reports | claims | advances
    // Starts as LoadState.Idle until the repository flow emits, and the latest value is read on
    // each recomposition.
    val data = x.repo.observeApprovals().collectAsState(initial = LoadState.Idle).value
    var bulk by remember { mutableStateOf(false) }
    // Each pick is a (type, id) pair, and a normal open passes only the second part, the id.
    val picked = remember { mutableStateListOf<Pair<String, String>>() }
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Switching tabs drops the current multi-selection.
    val selectTab: (String) -> Unit = { tab = it; picked.clear() }
    Column(Modifier.fillMaxSize()) {
        // indexOf gives -1 for a key outside the list, so the coercion falls back to highlighting
        // the first tab.
        PrimaryTabRow(selectedTabIndex = listOf("reports", "claims", "advances").indexOf(tab).coerceAtLeast(0)
        ) {
            Tab(selected = tab == "reports", onClick = { selectTab("reports") }, text = { Text("Reports") })
            Tab(selected = tab == "claims", onClick = { selectTab("claims") }, text = { Text("Claims") })
            Tab(selected = tab == "advances", onClick = { selectTab("advances") }, text = { Text("Advances") })
        }
        Box(Modifier.fillMaxSize().padding(12.dp)) {
            // Passing null outside bulk mode tells the list there is no selection, and a tap in
            // bulk mode adds the pair if absent and removes it if present.
            ApprovalsList(data, tab, selection = if (bulk) picked else null, onOpen = { key ->
                if (bulk) { if (key in picked) picked.remove(key) else picked.add(key) } else onOpen(key.second)
            })
            // Clearing on every toggle means entering or leaving bulk mode always starts with no
            // picks.
            ExtendedFloatingActionButton(modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp), icon = { Icon(Icons.Outlined.SelectAll, null) }, text = { Text(if (bulk) "Cancel" else "Bulk") },
                onClick = { bulk = !bulk; picked.clear() })
            SnackbarHost(hostState = snackbar, modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp))
        }
        // The bar appears only while bulk mode is on and at least one item is picked.
        if (bulk && picked.isNotEmpty()) {
            ReviewBar(count = picked.size, label = "Sanction selected",
                onConfirm = { comment ->
                    bulk = false
                    // The picks as they stand at the tap: taps made while these are sent neither
                    // change the list being sent nor are sent or cleared with it.
                    val chosen = picked.toList()
                    act(scope, snackbar) {
                        // Counts picks for which decideOrQueue returned false, which the snackbar
                        // reports as queued.
                        var queued = 0
                        // Every pick gets the same "approve" verdict and the same comment, one
                        // call at a time in pick order.
                        chosen.forEach { (type, id) -> if (!decideOrQueue(x, type, id, "approve", comment, "$type $id")) queued++ }
                        picked.removeAll(chosen)
                        // With three picks of which one returns false, this shows "1 decision(s)
                        // queued until back online", and nothing shows when all three return true.
                        if (queued > 0) snackbar.showSnackbar("$queued decision(s) queued until back online")
                    }
                })
        }
    }
}

/** Approve, return and reject buttons. */
@Composable
private fun DecisionBar(onDecide: (verdict: String) -> Unit, enabled: Boolean = true) {
    Surface(tonalElevation = 3.dp) {
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The verdict strings passed on are "send-back", "reject" and "approve", which differ
            // from the button labels.
            OutlinedButton(enabled = enabled, onClick = { onDecide("send-back") }) { Text("It-Return") }
            TextButton(enabled = enabled, onClick = { onDecide("reject") }) { Text("Job-Reject") }
            Button(enabled = enabled, onClick = { onDecide("approve") }) { Text("Approve") }
        }
    }
}

/** Bulk-sanction bar pinned to the bottom in multi-select mode. */
@Composable
private fun ReviewBar(count: Int, label: String, onConfirm: (comment: String) -> Unit, modifier: Modifier = Modifier) {
    // The comment lives only while the bar is composed, so hiding the bar, such as after a
    // confirm, resets it to empty.
    var comment by remember { mutableStateOf("") }
    Surface(tonalElevation = 3.dp, modifier = modifier.fillMaxWidth()) {
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("$count selected", style = MaterialTheme.typography.labelLarge)
            Spacer(Modifier.width(8.dp))
            OutlinedTextField(value = comment, onValueChange = { comment = it }, label = { Text("Comment") }, singleLine = true)
            // Sends the comment as typed, so an empty comment is passed through unchanged.
            Button(onClick = { onConfirm(comment) }) { Text(label) }
        }
    }
}

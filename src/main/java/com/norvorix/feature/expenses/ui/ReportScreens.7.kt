package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.norvorix.feature.expenses.data.EntryRow

@Composable
private fun submitDialogBody(
    hard: List<EntryRow>,
    busy: Boolean,
    needs: List<EntryRow>,
    onSubmit: (Map<String, String>, String?) -> Unit,
    onDismiss: () -> Unit,
    texts: SnapshotStateMap<String, String>,
    comment: MutableState<String>,
) {
    // Any entry in hard blocks submission entirely; the dialog then offers only Close.
    if (hard.isEmpty()) {
        TextButton(
            onClick = {
                onSubmit(texts.mapValues { it.value.trim() }, comment.value.trim().ifBlank { null })
            },
            // Every entry that needs an explanation must have non-blank text.
            enabled = !busy && needs.all { !texts[it.id].isNullOrBlank() },
        ) { Text(if (busy) "Submitting…" else "Submit") }
    } else {
        TextButton(onClick = onDismiss) { Text("Close") }
    }
}

@Composable
private fun submitDialogDismiss(hard: List<EntryRow>, onDismiss: () -> Unit) {
    // With hard entries present the confirm slot already closes, so no separate Cancel is shown.
    if (hard.isEmpty()) {
        TextButton(onClick = onDismiss) { Text("Cancel") }
    }
}

// ------------------------------------------------------------
// Shows the pending ops of a report that exists only locally
// (`local:<clientId>`). Once the queue maps the client id to a
// server id, this screen is replaced by the real report.
// ------------------------------------------------------------
@Composable
private fun LocalReportScreen(nav: NavHostController, ref: String) {
    val x = expenseModule()
    val queue by x.queue.value.collectAsState()
    // A ref without the prefix is used unchanged.
    val clientId = ref.removePrefix("local:")
    val mapped = queue.idMap[clientId]
    // Keyed on mapped, so it reruns only when the mapping appears or changes; popping first keeps
    // this local screen off the back stack once the real report opens.
    LaunchedEffect(mapped) {                       // race guard: a just-created report opened via local: ref
        if (mapped != null) {
            nav.popBackStack()
            nav.navigate(XRoutes.report(mapped))
        }
    }
    // The creating op matches by clientId; mine collects every op aimed at this local ref.
    val op = queue.ops.firstOrNull { it.clientId == clientId }
    val mine = queue.ops.filter { it.reportRef == ref }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        localReportItems(mine, op, nav, ref, x, this)
    }
}

package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.norvorix.core.Money
import com.norvorix.core.ui.common.LoadView
import com.norvorix.core.ui.common.LocalSnackbar
import com.norvorix.core.ui.common.act
import com.norvorix.feature.expenses.data.AdvanceDetail
import kotlinx.coroutines.launch

/** Request an advance. */
@Composable
private fun AdvanceFormScreen(
    nav: NavHostController,
    snackbar: SnackbarHostState
) {
    val x = expenseModule()
    val scope = rememberCoroutineScope()
    var purpose by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var neededBy by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    Column(Modifier.padding(16.dp)) {
        OutlinedTextField(value = purpose, onValueChange = { purpose = it }, label = { Text("Purpose") })
        OutlinedTextField(value = amount, onValueChange = { amount = it }, label = { Text("Amount") })
        OutlinedTextField(value = neededBy, onValueChange = { neededBy = it }, label = { Text("Needed by") })
        error?.let { Text(it) }
        // An unparseable amount counts as 0, so it fails the check just like a missing one. When
        // the check fails, nothing is launched.
        Button(
            onClick = {
                val p = Money.parseRupees(amount) ?: 0L
                error = if (purpose.isNotBlank() && p > 0L) null else "Enter the purpose and amount."
                if (error != null) return@Button
                scope.launch {
                    // Busy disables the button while the request runs, so a double tap cannot send
                    // a second request. The finally block re-enables it whether the call succeeds
                    // or fails.
                    busy = true
                    try {
                        // A blank "needed by" is sent as null rather than an empty string.
                        x.repo.call { requestAdvance(p, purpose, neededBy.ifBlank { null }) }
                        snackbar.showSnackbar("Advance requested")
                        // showSnackbar suspends until the snackbar is dismissed, so the form stays
                        // open until then.
                        nav.popBackStack()
                    } catch (e: Exception) {
                        error = e.message ?: "Could not request the advance."
                    } finally {
                        busy = false
                    }
                }
            },
            enabled = !busy
        ) { Text("Request advance") }
    }
}

@Composable
fun AdvanceScreen(nav: NavHostController, id: String) {
    val x = expenseModule()
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current
    val data = rememberX("x-advance", id) { repo.call { getAdvance(id) } }
    LoadView(data) { d -> advanceBody(d) }
    // While loading or on error only LoadView shows; the submit button appears once an advance has
    // loaded.
    val d = data.data ?: return
    // Only drafts and sent-back advances can be (re)submitted.
    if (d.advance.status == "draft" || d.advance.status == "sent_back") {
        // The button overlays the bottom of the list, which is why advanceBody ends with a spacer.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            Button(
                onClick = {
                    scope.act(snackbar, "Submitted for approval") {
                        x.repo.call { submitAdvance(id) }
                        // Reloading lets the status and the visibility of this button follow the
                        // advance's new state.
                        data.reload()
                    }
                },
                modifier = Modifier.navigationBarsPadding().padding(16.dp)
            ) { Text("Submit for approval") }
        }
    }
}

fun LazyListScope.advanceBody(d: AdvanceDetail) {
    val a = d.advance
    item { Text("Status: ${a.status}") }
    // Empty sections are left out entirely, heading included.
    if (d.transactions.isNotEmpty()) {
        item {
            Column {
                Text("Transactions")
                d.transactions.forEach { Text(it.toString()) }
            }
        }
    }
    if (d.approvals.isNotEmpty()) {
        item {
            Column {
                Text("Approvals")
                d.approvals.forEach { Text(it.toString()) }
            }
        }
    }
    // Leaves room for the bottom submit button.
    item { Spacer(Modifier.height(80.dp)) }
}

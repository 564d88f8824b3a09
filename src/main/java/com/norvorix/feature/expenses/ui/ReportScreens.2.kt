package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.norvorix.core.ui.common.BusyButton
import com.norvorix.core.ui.common.Callout
import com.norvorix.core.ui.common.DateField
import com.norvorix.core.ui.common.LocalSnackbar
import com.norvorix.core.ui.common.Tone
import kotlinx.coroutines.launch

@Composable
fun ReportFormScreen(nav: NavHostController, id: String?, onCreated: ((String) -> Unit)? = null) {
    val x = expenseModule(); val scope = rememberCoroutineScope(); val snackbar = LocalSnackbar.current
    val existing = if (id != null) rememberX("x-report-edit", id) { repo.call { getReport(id) } } else null
    val cfg = rememberX("x-config") { config() }
    var name by remember { mutableStateOf("") }; var purpose by remember { mutableStateOf("") }
    var start by remember { mutableStateOf("") }; var end by remember { mutableStateOf("") }
    var costCentreId by remember { mutableStateOf<String?>(null) }; var project by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }; var error by remember { mutableStateOf<String?>(null) }

    // Prefill the form once the report being edited has loaded.
    LaunchedEffect(existing?.data) {
        // Runs again whenever the loaded data changes, and each run overwrites any edits already
        // typed into the fields. In create mode existing is null, so nothing is filled in.
        existing?.data?.report?.let { r ->
            name = r.name; purpose = r.purpose ?: ""; start = r.startDate ?: ""; end = r.endDate ?: ""
            costCentreId = r.costCentreId; project = r.project ?: ""
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Input is cut to 200 characters, so a longer paste is silently truncated.
        OutlinedTextField(name, { name = it.take(200) }, label = { Text("Report name") }, placeholder = { Text("e.g. Client visit") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(purpose, { purpose = it.take(1000) }, label = { Text("Purpose (optional)") }, minLines = 2, modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            DateField("From", start, { start = it }, Modifier.weight(1f))
            // A blank start gives no lower bound, so any end date can be picked until From is set.
            DateField("To", end, { end = it }, Modifier.weight(1f), minDate = start.takeIf { it.isNotBlank() })
        }
        (cfg.data?.costCentres ?: emptyList()).takeIf { it.isNotEmpty() }?.let { ccs ->
            val opts = listOf<Pair<String?, String>>(null to "My default") + ccs.map { it.id to it.name }
            // The null option "My default" sends no cost centre. The picker only appears when the
            // config lists at least one cost centre.
            Picker("Cost centre (optional)", opts, costCentreId) { costCentreId = it }
        }
        OutlinedTextField(project, { project = it.take(100) }, label = { Text("Project / code (optional)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        error?.let { Callout(it, Tone.Danger) }
        val curId = id
        BusyButton(if (curId == null) "Create report" else "Save", saving) {
            // Clears the previous error before retrying. The saving flag keeps the button busy
            // until either branch resets it.
            saving = true; error = null
            scope.launch {
                val call = if (curId == null)
                    x.repo.createReport(name, purpose, start, end, costCentreId, project, null)
                else x.repo.updateReport(curId, name, purpose, start, end, costCentreId, project, null)
                call.fold(
                    onSuccess = { r -> saving = false
                        if (curId == null) { nav.popBackStack(); onCreated?.invoke(r.id) }
                        else { snackbar.showSnackbar("Saved"); nav.popBackStack() } },
                    onFailure = { err -> saving = false; error = err.message }
                )
            }
        }
    }
}

package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.norvorix.core.ui.common.BusyButton
import com.norvorix.feature.expenses.ExpenseModule
import com.norvorix.feature.expenses.data.AllowanceOptions
import com.norvorix.feature.expenses.data.EntryInput
import com.norvorix.feature.expenses.data.PerDiemComputed
import com.norvorix.feature.expenses.data.PerDiemLeg
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Bottom bar of the per-diem wizard: back, next (with validation) and, on the last step, save.
@Composable
private fun perDiemButtonRow(
    dates: List<String>,
    options: AllowanceOptions,
    scope: CoroutineScope,
    x: ExpenseModule,
    reportId: String,
    entryId: String?,
    nav: NavHostController,
    snackbar: SnackbarHostState,
    stepState: MutableIntState,
    legs: SnapshotStateList<PerDiemLeg>,
    startDateState: MutableState<String>,
    startTimeState: MutableState<String>,
    endDateState: MutableState<String>,
    endTimeState: MutableState<String>,
    errorState: MutableState<String?>,
    calcState: MutableState<PerDiemComputed?>,
    busyState: MutableState<Boolean>,
    meta: () -> PerDiemMeta,
) {
    var step by stepState
    val startDate by startDateState
    val startTime by startTimeState
    val endDate by endDateState
    val endTime by endTimeState
    var error by errorState
    val calc by calcState
    var busy by busyState
    Row(
        Modifier.fillMaxWidth().navigationBarsPadding().padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Back is hidden on step 0, so step never drops below zero.
        if (step > 0) {
            OutlinedButton(onClick = { step -= 1 }, modifier = Modifier.heightIn(min = 52.dp)) { Text("Back") }
        }
        // Steps run 0 to 2; the last step swaps Next for Save.
        if (step < 2) {
            Button(
                onClick = {
                    // ISO date + "T" + time strings compare in chronological order
                    error = when {
                        // Equal start and end timestamps are rejected too, and an empty date list
                        // blocks the step whatever the times say.
                        dates.isEmpty() || "${startDate}T$startTime" >= "${endDate}T$endTime" ->
                            "The trip ends before it starts."
                        // A stay passes if either its city or its country is filled; only both
                        // blank blocks it.
                        legs.any { it.city.isNullOrBlank() && it.country.isNullOrBlank() } ->
                            "Enter the city of each stay."
                        else -> null
                    }
                    if (error == null) step += 1
                },
                modifier = Modifier.weight(1f).heightIn(min = 52.dp),
            ) { Text("Next") }
        } else {
            BusyButton(
                "Save per diem" + (calc?.calc?.let { " " + rupees(it.total) } ?: ""),
                busy,
                modifier = Modifier.weight(1f),
            ) {
                // The body and meta() are captured at tap time, before the coroutine starts.
                val body = EntryInput(
                    kind = "per_diem",
                    typeId = options.types.perDiem.id,
                    date = startDate,
                    // the entry needs a positive amount even before the allowance is computed
                    amountMinor = calc?.calc?.total?.takeIf { it > 0 } ?: 1L,
                    paidBy = "out_of_pocket",
                    meta = perDiemMetaJson(meta()),
                )
                scope.launch {
                    busy = true
                    try {
                        // A null entryId means a new entry; otherwise the existing entry is
                        // replaced.
                        if (entryId == null) x.repository.addEntry(reportId, body)
                        else x.repository.updateEntry(reportId, entryId, body)
                        snackbar.showSnackbar("Per diem saved for $startDate – $endDate")
                        // Leaves the screen only after the save succeeds; on failure the user
                        // stays here with the error shown.
                        nav.popBackStack()
                    } catch (e: Exception) {
                        // Falls back to a generic message when the exception carries none.
                        error = e.message ?: "Could not save the per diem."
                    } finally {
                        // Runs on success and failure alike, so the save button is always
                        // re-enabled.
                        busy = false
                    }
                }
            }
        }
    }
}

/**
 * "arrival" is shown as "return"; any unknown kind, including an empty one, falls back to "full
 * day".
 */
private fun dayKind(k: String): String = when (k) { "departure" -> "departure"; "arrival" -> "return"; "single" -> "same day"; else -> "full day" }

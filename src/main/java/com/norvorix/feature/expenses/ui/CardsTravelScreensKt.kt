package com.norvorix.feature.expenses.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation.NavHostController
import com.norvorix.core.Money
import com.norvorix.feature.expenses.ExpenseModule
import com.norvorix.feature.expenses.data.EstimateInput
import com.norvorix.feature.expenses.data.TravelRequestInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Validates the travel form fields, converts the estimate rows and the advance
// amount, and launches the submission coroutine.
private fun submitTravelForm(
    total: Long,
    estimates: SnapshotStateList<EstimateDraft>,
    scope: CoroutineScope,
    name: MutableState<String>,
    purpose: MutableState<String>,
    from: MutableState<String>,
    to: MutableState<String>,
    end: MutableState<String>,
    start: MutableState<String>,
    error: MutableState<String?>,
    mode: MutableState<String>,
    advance: MutableState<String>,
    advanceBy: MutableState<String>,
    module: ExpenseModule,
    nav: NavHostController,
    snackbar: SnackbarHostState,
    busy: MutableState<Boolean>,
    submitNow: MutableState<Boolean>,
) {
    // Checks run in order and only the first failing one is shown. A passing form clears any
    // earlier error to null.
    error.value = when {
        name.value.isBlank() || purpose.value.isBlank() ||
            from.value.isBlank() || to.value.isBlank() ->
            "Fill in the trip name, purpose and cities."
        // This compares the strings, not dates, so it orders correctly only when both fields use
        // the same fixed-width, most-significant-first format.
        end.value < start.value -> "The trip ends before it starts."
        total <= 0L -> "Add the estimated costs."
        else -> null
    }
    if (error.value != null) return
    scope.launch {
        // Estimate rows that don't parse or aren't positive are dropped. A zero or unparsable
        // advance, or a blank advance-by, is sent as null.
        submitTravelRequest(
            module, nav, snackbar, busy,
            TravelRequestInput(
                name.value.trim(), purpose.value.trim(), from.value.trim(),
                to.value.trim(), start.value, end.value, mode.value,
                estimates.mapNotNull { e ->
                    Money.parseRupees(e.amount)?.takeIf { it > 0L }
                        ?.let { EstimateInput(e.category, it) }
                },
                Money.parseRupees(advance.value)?.takeIf { it > 0L },
                advanceBy.value.takeIf { it.isNotBlank() },
            ),
            submitNow, error,
        )
    }
}

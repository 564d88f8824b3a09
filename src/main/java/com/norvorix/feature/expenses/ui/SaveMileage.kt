/*
 * Saves a mileage entry through saveAllowance, leaves the screen, and reports whether the entry
 * was sent or kept on the device. The busy flag covers the whole operation, and a failure becomes
 * a message in the error state instead of propagating.
 */
package com.norvorix.feature.expenses.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.norvorix.feature.expenses.ExpenseModule
import com.norvorix.feature.expenses.data.EntryInput
import com.norvorix.feature.expenses.data.MileageMeta

internal suspend fun saveMileage(
    module: ExpenseModule,
    reportId: String,
    entryId: String?,
    body: EntryInput,
    meta: MileageMeta,
    nav: NavHostController,
    snackbar: SnackbarHostState,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    busy.value = true
    try {
        // The label joins both endpoint labels with an arrow, for example "Mileage Home → Office".
        // The returned flag picks the snackbar text.
        val online = saveAllowance(
            module,
            reportId,
            entryId,
            body,
            "Mileage ${meta.from.label} \u2192 ${meta.to.label}",
        )
        // showSnackbar suspends until the snackbar is dismissed, so the screen is popped first.
        nav.popBackStack()
        snackbar.showSnackbar(
            if (online) "Mileage saved" else "Offline: saved on this phone, waiting to send",
        )
    } catch (t: Throwable) {
        error.value = expenseMessage(t)
    } finally {
        // This runs on success and on failure alike, so the busy indicator is always cleared.
        busy.value = false
    }
}

package com.norvorix.feature.expenses.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.norvorix.core.Dates
import com.norvorix.feature.expenses.ExpenseModule
import com.norvorix.feature.expenses.data.EntryInput

/**
 * Saves the per diem entry, goes back and reports whether it was sent or kept offline.
 * Any failure is shown as the screen's error; the busy flag is always cleared.
 */
internal suspend fun ExpenseModule.savePerDiem(
    reportId: String, entryId: String?, body: EntryInput, nav: NavHostController,
    snackbar: SnackbarHostState, busy: MutableState<Boolean>, startDate: MutableState<String>,
    endDate: MutableState<String>, error: MutableState<String?>,
) {
    busy.value = true
    try {
        val online = saveAllowance(this, reportId, entryId, body, "Per diem " + Dates.range(startDate.value, endDate.value))
        // Navigate back only after the save returns; on failure the screen stays open with the
        // error.
        nav.popBackStack()
        // showSnackbar suspends until the message is dismissed, so busy stays set until then.
        snackbar.showSnackbar(if (online) "Per diem saved" else "Offline: saved on this phone, waiting to send")
    } catch (t: Throwable) {
        error.value = expenseMessage(t)
    } finally {
        busy.value = false
    }
}

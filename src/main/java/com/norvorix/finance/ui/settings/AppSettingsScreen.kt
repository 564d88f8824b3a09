/*
 * Builds the app settings screen by filling the shared settings layout with a shift-reminder
 * toggle, an offline check-in section and the expense settings. The upload queue from the
 * container is collected as state, so the screen redraws as check-ins are queued or sent. The
 * reminders slot also reads the settings change stream, so the toggle redraws after a write.
 */
package com.norvorix.finance.ui.settings

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.norvorix.core.ui.common.Faint
import com.norvorix.core.ui.common.LocalSnackbar
import com.norvorix.core.ui.common.Section
import com.norvorix.core.ui.settings.SettingToggle
import com.norvorix.core.ui.settings.SettingsScreen
import com.norvorix.feature.expenses.ui.ExpenseSettingsSection
import com.norvorix.finance.ui.common.container
import com.norvorix.finance.work.PunchUploadWorker
import com.norvorix.finance.work.ReminderWorker
import kotlinx.coroutines.launch

@Composable
fun AppSettingsScreen() {
    val c = container()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current
    // Drives the offline section below, which is hidden while the queue is empty.
    val queue by c.queue.items.collectAsState()

    SettingsScreen(
        notificationsSubtitle = "Approvals, reviewed check-ins and expense reports, new payslips",
        remindersSlot = { askNotifications ->
            c.settings.changes.collectAsState().value
            SettingToggle(
                title = "Shift reminders",
                subtitle = "Check-in and check-out reminders at your shift times on working days",
                checked = c.settings.remindersEnabled,
                onChange = {
                    c.settings.remindersEnabled = it
                    if (it) {
                        // The permission request is made only when reminders are switched on;
                        // switching them off just cancels the worker.
                        askNotifications()
                        ReminderWorker.schedule(context)
                    } else ReminderWorker.cancel(context)
                },
            )
        },
        sections = {
            if (queue.isNotEmpty()) {
                Section("Offline check-ins") {
                    // With three queued check-ins this reads "3 waiting on this phone."
                    Faint("${queue.size} waiting on this phone.")
                    // The click only schedules the upload worker and does not wait for the send;
                    // the snackbar is shown from a coroutine in the screen's scope.
                    OutlinedButton(onClick = {
                        PunchUploadWorker.schedule(context)
                        scope.launch { snackbar.showSnackbar("Will send when online") }
                    }) { Text("Retry now") }
                }
            }
            ExpenseSettingsSection()
        },
    )
}

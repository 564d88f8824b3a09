package com.norvorix.feature.expenses.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.norvorix.feature.expenses.ExpenseModule
import com.norvorix.feature.expenses.data.ReportInput
import com.norvorix.feature.expenses.data.ReportRow
import com.norvorix.feature.expenses.local.ExpenseOp
import java.time.Instant
import java.util.UUID

/**
 * Carries out a *create* or *update* of a report from the form. Online: sends the
 * create/update call and, for a create, hands the new id to [onCreated] or opens
 * the newly-created report. Offline: on create only — builds a `create_report` op
 * from the input, enqueues it and opens the report under `local:<clientId>`.
 * Any other failure, including an offline edit, is shown through [error].
 */
internal suspend fun submitReport(
    id: String?,
    x: ExpenseModule,
    onCreated: ((String) -> Unit)?,
    nav: NavHostController,
    input: ReportInput,
    snackbar: SnackbarHostState,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    busy.value = true
    try {
        if (id == null) {
            val created: ReportRow = x.repo.call { createReport(input) }
            // invoke yields Unit, never null, so run executes only when onCreated is null; popping
            // first replaces the form with the new report.
            onCreated?.invoke(created.id) ?: run { nav.popBackStack(); nav.navigate(XRoutes.report(created.id)) }
        } else {
            x.repo.call { updateReport(id, input) }
            nav.popBackStack()
        }
    } catch (t: Throwable) {
        // Only a create falls back to the queue; an offline update goes to the error branch
        // instead.
        if (id == null && isOffline(t)) {
            val op = ExpenseOp(
                clientId = UUID.randomUUID().toString(),
                type = "create_report",
                createdAt = Instant.now().toString(),
                companyId = x.core.settings.companyId,
                label = "New report “${input.name}”",
                report = input,
            )
            x.enqueue(op)
            // showSnackbar suspends until the snackbar is dismissed, so navigation waits for it.
            snackbar.showSnackbar("Offline: the report is saved on this phone and will be sent when you are online")
            nav.popBackStack()
            // The route uses the same clientId as the queued op.
            nav.navigate(XRoutes.report(ExpenseOp.LOCAL + op.clientId))
        } else {
            error.value = expenseMessage(t)
        }
    } finally {
        // This runs on success and on every failure path.
        busy.value = false
    }
}

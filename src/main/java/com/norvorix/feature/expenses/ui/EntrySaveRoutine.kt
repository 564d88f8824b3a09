package com.norvorix.feature.expenses.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.norvorix.feature.expenses.ExpenseModule
import com.norvorix.feature.expenses.data.EntryInput
import com.norvorix.feature.expenses.data.EntryRow
import com.norvorix.feature.expenses.data.SavedEntry
import com.norvorix.feature.expenses.local.ExpenseOp
import com.norvorix.feature.expenses.local.LocalReceipt
import java.time.Instant
import java.util.UUID

/** Saves an expense entry: sends it right away when online, and queues a new
 *  entry (plus its photo receipt, if any) on this phone when offline. Editing an
 *  already saved entry needs a connection, so offline edits only show a message.
 *  Any other failure shows its own message. After a save, the first non-info
 *  violation on the saved entry is shown in the snackbar. */
internal class EntrySaveRoutine(
    private val local: Boolean,
    private val existing: EntryRow?,
    private val module: ExpenseModule,
    private val receipt: LocalReceipt?,
    private val nav: NavHostController,
    private val snackbar: SnackbarHostState,
    private val label: String,
    private val reportId: String,
    private val body: EntryInput,
    private val busy: MutableState<Boolean>,
    private val errors: MutableState<List<String>>,
) {
    suspend fun save() {
        busy.value = true
        // Set once the server holds the new entry, so a later offline failure queues only its
        // receipt.
        var added: SavedEntry? = null
        try {
            try {
                // When local is set, the network save is skipped and the catch block decides: a
                // new entry is queued, anything else gets a message.
                if (local) throw OfflineSave()
                val e = existing
                val saved = if (e != null) module.repo.call { updateEntry(reportId, e, body) }
                    else module.repo.call { addEntry(reportId, body) }.also { added = it }
                if (receipt != null) {
                    module.repo.call { uploadReceipt(reportId, receipt, saved) }
                    module.drafts.remove(receipt.id)
                }
                // This list is empty when the report or the entry is missing from the response.
                val flagged = saved.report?.entries?.firstOrNull { it.id == saved.id }?.violations
                    ?.filter { it.severity != "info" }.orEmpty()
                // Pop first, since showSnackbar suspends until the snackbar is dismissed.
                nav.popBackStack()
                snackbar.showSnackbar(
                    if (flagged.isNotEmpty()) "Saved — check: ${flagged.first().message}" else "Expense saved",
                )
            } catch (t: Throwable) {
                if ((isOffline(t) || t is OfflineSave) && existing == null) {
                    val op = ExpenseOp(
                        UUID.randomUUID().toString(), "add_entry", Instant.now().toString(),
                        module.core.settings.companyId, label, reportId, entry = body)
                    val ops = if (added == null) mutableListOf(op) else mutableListOf()
                    if (receipt != null) {
                        ops += ExpenseOp(
                            UUID.randomUUID().toString(), "upload_receipt", Instant.now().toString(),
                            module.core.settings.companyId, "Receipt for $label", reportId,
                            receiptId = receipt.id, entryRef = added?.id ?: (ExpenseOp.LOCAL + op.clientId))
                        // The draft is only marked queued, not removed, because the queued upload
                        // still needs it.
                        module.drafts.markQueued(listOf(receipt.id))
                    }
                    // The ops go in one call, with the entry (unless it is already saved) first so the
                    // receipt upload follows the entry it refers to.
                    module.enqueue(*ops.toTypedArray())
                    nav.popBackStack()
                    snackbar.showSnackbar("Offline: saved on this phone, waiting to send")
                } else if (isOffline(t)) {
                    errors.value = listOf("You are offline. Changes to an existing expense need a connection.")
                } else {
                    errors.value = listOf(expenseMessage(t))
                }
            }
        } finally {
            // Runs after errors and cancellation too, so the screen is never left busy.
            busy.value = false
        }
    }
}

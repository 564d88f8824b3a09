package com.norvorix.feature.expenses.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.norvorix.core.data.remote.ApiException
import com.norvorix.core.data.remote.appJson
import com.norvorix.core.ui.common.LoadState
import com.norvorix.feature.expenses.ExpenseModule
import com.norvorix.feature.expenses.data.Blocker
import com.norvorix.feature.expenses.data.BlockerDetails
import com.norvorix.feature.expenses.data.ReportDetail
import kotlinx.coroutines.CoroutineScope

/**
 * Saves the entered justifications, then submits the report.
 *
 * On success the submitting flag is cleared, a confirmation is shown and the report is reloaded.
 * On a `policy_violation` failure whose details decode as [BlockerDetails], the blockers are
 * handed to the screen and the report is reloaded; any other failure is shown on the snackbar.
 * The busy flag is set for the whole run and cleared afterwards.
 */
internal class SubmitReportAction(
    private val justifications: Map<String, String>,
    private val x: ExpenseModule,
    private val snackbar: SnackbarHostState,
    private val data: LoadState<ReportDetail>,
    private val busy: MutableState<Boolean>,
    private val id: String,
    private val comment: String,
    private val submitting: MutableState<Boolean>,
    private val blockers: MutableState<List<Blocker>>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The backend throws before anything is saved if busy is never set, so busy goes true before
     * any call.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Marks the screen busy while the submit runs
        busy.value = true
        try {
            // Saves each justification before submitting
            justifications.forEach { (entryId, text) ->
                x.repo.call { justifyEntry(id, entryId, text) }
            }
            // Submit runs only after every justification has saved; a failing save throws, skips
            // the submit and goes to handleSubmitFailure.
            x.repo.call { submitComment(id, comment) }
            // Success: clear the submitting flag, confirm and reload the report
            submitting.value = false
            snackbar.showSnackbar("Submitted for approval")
            // showSnackbar suspends until the snackbar is dismissed, so the reload waits for it.
            data.reload()
        } catch (t: Throwable) {
            handleSubmitFailure(t)
        } finally {
            // Runs on success, failure and cancellation alike.
            busy.value = false
        }
    }

    /**
     * Shows the blockers on a `policy_violation` with decodable details and reloads the report;
     * otherwise shows the mapped error message on the snackbar.
     */
    private suspend fun handleSubmitFailure(t: Throwable) {
        // Failures that are not ApiException leave apiError null and always reach the snackbar.
        val apiError = t as? ApiException
        // Details that do not decode as BlockerDetails count as absent
        val details = apiError?.details?.let {
            runCatching { appJson.decodeFromJsonElement(BlockerDetails.serializer(), it) }.getOrNull()
        }
        // A policy_violation whose details fail to decode still falls back to the snackbar.
        if (apiError?.code == "policy_violation" && details != null) {
            submitting.value = false
            blockers.value = details.blockers
            data.reload()
        } else {
            snackbar.showSnackbar(expenseMessage(t))
        }
    }
}

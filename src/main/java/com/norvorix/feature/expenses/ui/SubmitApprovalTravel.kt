/*
 * Submits a travel or advance verdict like submitApprovalReport, but with no busy flag or catch,
 * so failures reach the caller and skip navigation.
 */
package com.norvorix.feature.expenses.ui

import androidx.compose.material3.SnackbarHostState
import androidx.navigation.NavHostController
import com.norvorix.feature.expenses.ExpenseModule
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun submitApprovalTravel(module: ExpenseModule, type: String, id: String, verdict: String, comment: String?, nav: NavHostController, snackbar: SnackbarHostState) {
    // Any type other than "travel" is titled "Advance".
    val title = "${if (type == "travel") "Trip" else "Advance"} ${verdict.replace('-', ' ')}"
    val online = decideOrQueue(module, type, id, verdict, comment, title)
    nav.popBackStack()
    withContext(NonCancellable) { snackbar.showSnackbar(verdictDone(verdict, online)) }
}

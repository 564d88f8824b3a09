package com.norvorix.feature.expenses.ui

import androidx.compose.material3.SnackbarHostState
import androidx.navigation.NavHostController
import com.norvorix.feature.expenses.ExpenseModule
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun submitApprovalTravel(module: ExpenseModule, type: String, id: String, v: String, comment: String?, nav: NavHostController, snackbar: SnackbarHostState) {
    // Any type other than "travel" is titled "Advance"; "a-b" gives "Trip a b". Errors propagate
    // before navigation.
    val title = "${if (type == "travel") "Trip" else "Advance"} ${v.replace('-', ' ')}"
    val online = decideOrQueue(module, type, id, v, comment, title)
    nav.popBackStack()
    withContext(NonCancellable) { snackbar.showSnackbar(verdictDone(v, online)) }
}

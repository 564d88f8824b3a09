package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import com.norvorix.core.ui.common.LoadView
import com.norvorix.core.ui.common.LocalSnackbar
import com.norvorix.core.ui.common.act

// Loads a travel or cash advance approval, shows its trip and advance details,
// offers a decision bar while the request is submitted, and opens a dialog to
// confirm the chosen verdict.
@Composable
fun ApprovalTravelScreen(nav: NavHostController, type: String, id: String) {
    val m = expenseModule()
    val scope = rememberCoroutineScope()
    val sb = LocalSnackbar.current
    val data = rememberX("x-approval-travel", type, id) { repo.call { fetchTravelApprovalDetail(type, id) } }
    var verdict by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize()) {
        LoadView(data, Modifier.weight(1f)) { d ->
            d.travel?.let { tripBody(it) }
            d.advance?.let { advanceBody(it) }
        }
        // Reads the travel request's status first and falls back to the advance's. While loading,
        // data.data is null, so the decision bar stays hidden.
        val status = data.data?.let { d -> d.travel?.request?.status ?: d.advance?.advance?.status }
        if (status == "submitted") DecisionBar({ verdict = it })
    }
    verdict?.let { v ->
        val what = v.replace('-', ' ')
        // Any type other than "travel" is labelled as a cash advance, e.g. "send-back" becomes
        // "Cash advance: send back".
        val context = (if (type == "travel") "Travel request: " else "Cash advance: ") + what
        DecisionDialog(v, context,
            onDismiss = { verdict = null },
            onConfirm = { comment ->
                verdict = null
                scope.act(sb) {
                    // Any verdict other than "approve" or "send-back" rejects. The screen is
                    // popped only after the call returns.
                    when (v) {
                        "approve" -> { m.repo.call { approveTravel(type, id, comment) }; sb.showSnackbar("Approved"); nav.popBackStack() }
                        "send-back" -> { m.repo.call { sendBackTravel(type, id, comment) }; sb.showSnackbar("Sent back for changes"); nav.popBackStack() }
                        else -> { m.repo.call { rejectTravel(type, id, comment) }; sb.showSnackbar("Rejected"); nav.popBackStack() }
                    }
                }
            })
    }
}

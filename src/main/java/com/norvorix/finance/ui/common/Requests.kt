/*
 * Turns self-service portal requests into one-line summaries and shows them as a card list where a
 * request can be cancelled after a confirm step. describe picks a summary format from the
 * request's kind and is the list's default label. The list keeps two pieces of state: confirm, the
 * request whose dialog is open, and busy, the id of a cancellation in progress. The dialog's
 * confirm button runs the cancel call through act and then calls onChanged so the host can reload
 * the rows.
 */
package com.norvorix.finance.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.material3.Icon
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import com.norvorix.finance.R
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.norvorix.core.Dates
import com.norvorix.core.data.remote.PortalRequest
import com.norvorix.core.data.remote.text
import com.norvorix.core.data.remote.text
import com.norvorix.core.ui.common.AppCard
import com.norvorix.core.ui.common.Empty
import com.norvorix.core.ui.common.Faint
import com.norvorix.core.ui.common.StatusBadge
import com.norvorix.core.ui.common.act
import com.norvorix.core.ui.common.LocalSnackbar
import kotlinx.serialization.json.JsonObject

/**
 * Display names for profile-change payload keys; any key not listed here is shown as it stands.
 */
private val FIELD_LABEL = mapOf(
    "bankAccount" to "Account", "ifsc" to "IFSC", "bankName" to "Bank",
    "phone" to "Phone", "address" to "Address",
)

/** A human summary of any self-service request. */
fun describe(r: PortalRequest, leaveCodes: Map<String, String> = emptyMap()): String = when (r.kind) {
    "wfh" -> "Work from home · ${Dates.range(r.fromDate, r.toDate)} · ${Dates.days(r.days)}"
    "leave" -> "${leaveCodes[r.leaveTypeId] ?: "Leave"} · ${Dates.range(r.fromDate, r.toDate)} · ${Dates.days(r.days)}${if (r.halfDay) " (half)" else ""}"
    "regularisation" -> "Regularisation · ${Dates.format(r.fromDate)} · ${r.payload.text("inTime").orEmpty()}${r.payload.text("outTime")?.let { "–$it" } ?: ""}"
    "home_location" -> "Home location"
    "profile" -> "Profile change: " + ((r.payload["changes"] as? JsonObject)
        ?.keys?.joinToString(", ") { FIELD_LABEL[it] ?: it } ?: "")
    else -> r.kind
}

/**
 * A list of the employee's requests, each with its status and — while still pending — a
 * Cancel action. `onChanged` lets the host refresh after a cancellation.
 */
@Composable
fun RequestList(
    rows: List<PortalRequest>,
    onChanged: () -> Unit,
    label: (PortalRequest) -> String = ::describe,
) {
    // c supplies the session whose api runs the cancel call in the dialog below.
    val c = container()
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current
    // Holds the id of the request being cancelled, or null; while non-null every Cancel button is
    // disabled and the matching row reads Cancelling….
    var busy by remember { mutableStateOf<String?>(null) }
    // The request awaiting confirmation; null means no dialog is shown.
    var confirm by remember { mutableStateOf<PortalRequest?>(null) }

    // The state above is remembered before this early return, so an empty list shows only the
    // placeholder and composes no cards or dialog.
    if (rows.isEmpty()) {
        Empty("Nothing yet.")
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        rows.forEach { r ->
            AppCard {
                Row(verticalAlignment = Alignment.Top) {
                    // weight(1f) gives the text the width left over beside the badge, and merged
                    // semantics let accessibility services read the label and its notes as one
                    // item.
                    Column(Modifier.weight(1f).semantics(mergeDescendants = true) {}) {
                        Text(label(r), style = MaterialTheme.typography.bodyLarge)
                        // A null, empty or whitespace-only reason is skipped, so a reason of "  "
                        // adds no line.
                        r.reason.takeUnless { it.isNullOrBlank() }?.let { Faint(it) }
                        r.reviewNote?.let { Faint("Note: $it") }
                        r.createdAt?.let { Faint("Requested ${Dates.format(it)}") }
                    }
                    Spacer(Modifier.width(8.dp))
                    StatusBadge(r.status)
                }
                // Only pending requests get a Cancel action; every other status shows just the
                // badge.
                if (r.status == "pending") {
                    TextButton(
                        onClick = { confirm = r },
                        enabled = busy == null,
                        contentPadding = PaddingValues(0.dp),
                    ) { Text(if (busy == r.id) "Cancelling…" else "Cancel request") }
                }
            }
        }
    }

    confirm?.let { r ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            title = { },
            text = { Text(label(r)) },
            confirmButton = {
                TextButton({
                    // Clearing confirm first closes the dialog at once instead of leaving it open
                    // until the call finishes.
                    confirm = null
                    // The callback passed to act sets busy to this request's id when given true
                    // and resets it to null when given false.
                    scope.act(snackbar, "Request cancelled", { busy = if (it) r.id else null }) {
                        c.session.api { cancelRequest(r.id) }
                        // Reached only if cancelRequest returns without throwing, so the host
                        // refreshes only after the call succeeds.
                        onChanged()
                    }
                }) { Icon(painterResource(R.drawable.placeholder_confirm), null, tint = Color.Unspecified); Text("Cancel it") }
            },
            dismissButton = { TextButton({ confirm = null }) { Icon(painterResource(R.drawable.placeholder_dismiss), null, tint = Color.Unspecified); Text("Keep") } },
        )
    }
}

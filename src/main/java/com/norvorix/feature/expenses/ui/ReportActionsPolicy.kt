/*
 * Renders the action card of an expense report, turning its allowed actions, entries and log into
 * a total line, Submit, Approve and Reject buttons and result callouts. Values derived at the top
 * of ReportActions decide which buttons appear and whether each is enabled. Taps go straight to
 * the view model's onSubmit, onApprove and onReject. Visibility and enablement are decided
 * separately, so an allowed action can appear as a disabled button with a reason.
 */
package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.norvorix.core.ui.common.AppCard
import com.norvorix.core.ui.common.Callout
import com.norvorix.core.ui.common.Faint
import com.norvorix.core.ui.common.Tone
import com.norvorix.feature.expenses.ExpenseFmt
import com.norvorix.feature.expenses.ExpenseModule
import com.norvorix.feature.expenses.local.ExpenseOp

@Composable
private fun ReportActions(
    detail: ExpenseReportDetail,
    viewerId: Long,
    busy: Boolean,
    err: String?,
    msg: String?,
    vm: ExpenseReportsViewModel,
) {
    // Each button's visibility below checks this list, while enablement uses the separate flags
    // computed next.
    val actions = ReportPolicy.actionsFor(detail.allowedActions)
    val totals = ExpenseFmt.totalsByCurrency(detail.entries)
    // Takes the newest createdAt among log rows whose action is exactly "rejected"; with no such
    // row it is null.
    val lastRejectedAt =
        detail.logs.filter { it.action == "rejected" }.maxOfOrNull { it.createdAt }
    // The day count is used only inside the submit help text below.
    val remaining = ExpenseFmt.daysRemainingToResubmit(lastRejectedAt)

    val canSubmitBase = actions.contains(EntryAllowedAction.SUBMIT)
    // Submit is enabled only when SUBMIT is allowed and ExpenseFmt.canResubmitNow accepts the last
    // rejection time.
    val submitDisabled = !ExpenseFmt.canResubmitNow(lastRejectedAt) || !canSubmitBase
    val submitReason = ExpenseFmt.submitHelpText(
        lastRejectedAt,
        "It can be sent again after $remaining day(s).",
    )

    // Approval depends on the allowed actions, the submitter and the viewer together, while the
    // help text receives the APPROVE check and the submitter-equals-viewer check as two separate
    // flags.
    val canApprove = ReportPolicy.canApprove(detail.allowedActions, detail.submittedBy, viewerId)
    val approveDisabled = !canApprove
    val approveReason = ExpenseFmt.approveHelpText(
        actions.contains(EntryAllowedAction.APPROVE),
        detail.submittedBy == viewerId,
    )

    AppCard {
        SectionTitle("Actions")
        Faint("Total: ${ExpenseFmt.formatTotals(totals)}")
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (actions.contains(EntryAllowedAction.SUBMIT)) {
                // Disabled (not hidden) + plain-language reason — no dead taps.
                AppButton(
                    text = "Submit for approval",
                    onClick = vm::onSubmit,
                    busy = busy,
                    enabled = !submitDisabled,
                    disabledReason = submitReason,
                    leading = Icons.AutoMirrored.Filled.Send,
                )
            }
            SoftDivider()
            // Approve/Reject only when the selected viewer is NOT the submitter.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (actions.contains(EntryAllowedAction.APPROVE)) {
                    // Equal weights split the row evenly when both buttons show, and a lone button
                    // takes the full width.
                    Box(Modifier.weight(1f)) {
                        AppButton(
                            "Approve",
                            vm::onApprove,
                            enabled = !approveDisabled,
                            disabledReason = approveReason,
                            leading = Icons.Filled.Check,
                        )
                    }
                }
                if (actions.contains(EntryAllowedAction.REJECT)) {
                    Box(Modifier.weight(1f)) {
                        // Reject is enabled when canApprove holds or the viewer is not the
                        // submitter, and it shows the approve reason when disabled.
                        AppButton(
                            "Reject",
                            vm::onReject,
                            primary = false,
                            enabled = canApprove || detail.submittedBy != viewerId,
                            disabledReason = approveReason,
                            leading = Icons.Filled.Close,
                        )
                    }
                }
            }
            // The error and success callouts are independent, so both can appear, with the error
            // first.
            if (err != null) Callout("Not accepted: $err", tone = Tone.Danger)
            if (msg != null) Callout(msg, tone = Tone.Success)
        }
    }
}

package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import com.norvorix.core.ui.common.AppCard
import com.norvorix.core.ui.common.Tone
import com.norvorix.feature.expenses.data.ActionRow
import com.norvorix.feature.expenses.data.EntryRow
import com.norvorix.feature.expenses.data.PostingView
import com.norvorix.feature.expenses.data.Receipt
import com.norvorix.feature.expenses.data.ReportDetail
import com.norvorix.feature.expenses.data.ReportRow
import com.norvorix.feature.expenses.local.ExpenseOp

fun postingText(report: ReportRow, actions: List<ActionRow>, postings: List<PostingView>): Pair<String, Tone>? {
    // The newest posting for this report wins. createdAt is compared as a string, and a missing
    // createdAt counts as "", so it loses to any dated row.
    val p = postings.filter { it.docId == report.id }.maxByOrNull { it.createdAt ?: "" }
    return when {
        // trim drops the trailing space when neither a voucher number nor a doc number is set.
        p?.status == "posted" -> "Posted to accounts ✓ Journal ${p.voucherNumber ?: p.docNumber ?: ""}".trim() to Tone.Success
        p?.status == "failed" -> "Posting to accounts failed: ${p.lastError ?: "will be retried"}" to Tone.Danger
        // Any status other than posted or failed counts as still waiting.
        p != null -> "Waiting to post to accounts (attempt ${p.attempts})" to Tone.Warning
        // No posting row: fall back to the report's voucher or a "post" action.
        report.voucherId != null || actions.any { it.action == "post" } -> "Posted to accounts ✓ Journal voucher" to Tone.Success
        else -> null
    }
}

fun LazyListScope.reportBody(
    d: ReportDetail, viewer: Viewer, postings: List<PostingView> = emptyList(),
    pending: List<ExpenseOp> = emptyList(),
    onEntry: ((EntryRow) -> Unit)? = null, onReceipt: (Receipt) -> Unit,
    entryActions: (@Composable (EntryRow) -> Unit)? = null
) {
    val r = d.report
    item {
        AppCard { reportBodyReportCardContent(viewer, d, r, postings) }
    }

    if (pending.isNotEmpty()) {
        item { reportBodyPendingItem(pending) }
    }

    // Risk flags are not shown to the claimant.
    if (viewer != Viewer.CLAIMANT && r.riskFlags.isNotEmpty()) {
        item { reportBodyRiskItem(r) }
    }

    item { reportBodyHeaderItem(d) }

    if (d.entries.isEmpty()) {
        item { ReportsEmpty() }
    }

    // Keys use the entry id so a row keeps its state when entries move. Ids must be unique,
    // because Compose rejects duplicate keys.
    d.entries.forEach { e ->
        item(key = "entry-${e.id}") { reportBodyEntryItem(e, viewer, onEntry, onReceipt, entryActions) }
    }

    if (d.unattachedReceipts.isNotEmpty()) {
        item { reportBodyReceiptsItem(d, onReceipt) }
    }

    if (d.approvals.isNotEmpty()) {
        item { reportBodyApprovalsItem(d) }
    }

    if (d.actions.isNotEmpty()) {
        item { reportBodyActionsItem(d) }
    }
}

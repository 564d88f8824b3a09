/*
 * Builds the report detail screen as lazy-list items and supplies the shared entry, receipt,
 * approval and totals rows. reportBody adds items in a fixed order: the summary card, queued local
 * changes, audit flags, the expense header and entry cards, loose receipts, the approval trail and
 * the collapsible history. The viewer role decides what is shown. Claimants see no risk flags, no
 * employee line and no GST credit, and they tap through on entries, while other viewers expand
 * entries in place. The posting callout in the summary comes from postingText, which uses the
 * newest posting record for the report and otherwise falls back to the report's voucher or its
 * history.
 */
package com.norvorix.feature.expenses.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Flight
import androidx.compose.material.icons.outlined.Hotel
import androidx.compose.material.icons.outlined.HourglassTop
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.LocalGasStation
import androidx.compose.material.icons.outlined.LocalTaxi
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material.icons.outlined.Train
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.norvorix.core.Dates
import com.norvorix.core.ui.common.AppCard
import com.norvorix.core.ui.common.Callout
import com.norvorix.core.ui.common.Empty
import com.norvorix.core.ui.common.Faint
import com.norvorix.core.ui.common.Section
import com.norvorix.core.ui.common.Tone
import com.norvorix.feature.expenses.data.ActionRow
import com.norvorix.feature.expenses.data.EntryRow
import com.norvorix.feature.expenses.data.PaymentTypes
import com.norvorix.feature.expenses.data.PostingView
import com.norvorix.feature.expenses.data.Receipt
import com.norvorix.feature.expenses.data.ReportDetail
import com.norvorix.feature.expenses.data.ReportRow
import com.norvorix.feature.expenses.data.itcReasonLabel
import com.norvorix.feature.expenses.local.ExpenseOp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Returns the callout text and tone for the report's accounting posting, or null when there is
 * nothing to show. Only postings whose docId matches the report count. The newest is chosen by
 * comparing createdAt as strings, and a missing createdAt is treated as empty, so it loses to any
 * dated row.
 */
fun postingText(report: ReportRow, actions: List<ActionRow>, postings: List<PostingView>): Pair<String, Tone>? {
    val p = postings.filter { it.docId == report.id }.maxByOrNull { it.createdAt ?: "" }
    return when {
        // The voucher number is preferred over the document number. When both are null the text
        // ends in "Journal ", and trim removes the trailing space.
        p?.status == "posted" -> "Posted to accounts ✓ Journal ${p.voucherNumber ?: p.docNumber ?: ""}".trim() to Tone.Success
        p?.status == "failed" -> "Posting to accounts failed: ${p.lastError ?: "will be retried"}" to Tone.Danger
        // Any other status, including null, counts as still queued. For example, status "queued"
        // with attempts 2 reads "Waiting to post to accounts (attempt 2)".
        p != null -> "Waiting to post to accounts (attempt ${p.attempts})" to Tone.Warning
        // No posting row: fall back to the report's voucher or a "post" action.
        report.voucherId != null || actions.any { it.action == "post" } -> "Posted to accounts ✓ Journal voucher" to Tone.Success
        else -> null
    }
}

/**
 * Adds the report's items to the enclosing lazy list. A section whose data is empty is not added
 * at all, so the item count varies per report. onEntry is optional, and entryActions is passed to
 * each card's expanded details.
 */
fun LazyListScope.reportBody(
    d: ReportDetail, viewer: Viewer, postings: List<PostingView> = emptyList(),
    pending: List<ExpenseOp> = emptyList(),
    onEntry: ((EntryRow) -> Unit)? = null, onReceipt: (Receipt) -> Unit,
    entryActions: (@Composable (EntryRow) -> Unit)? = null
) {
    val r = d.report
    item {
        AppCard { reportDetailColumn(viewer, d, r, postings) }
    }

    if (pending.isNotEmpty()) {
        // Placed directly under the summary card, so unsent local edits are seen before the rest
        // of the report.
        item { pendingChangesItem(pending) }
    }

    // Risk flags are not shown to the claimant.
    if (viewer != Viewer.CLAIMANT && r.riskFlags.isNotEmpty()) {
        item { reportBodyRiskItem(r) }
    }

    item { reportBodyHeaderItem(d) }

    if (d.entries.isEmpty()) {
        // The header above this placeholder still reads "Expenses (0)".
        item { Empty("No expenses in this report yet.") }
    }

    // Entry ids must be unique within the report, because a lazy list rejects duplicate keys. All
    // other items are unkeyed and are placed by position.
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
        // The history section only appears when the report has at least one action.
        item { reportBodyItem(d) }
    }
}

@Composable
private fun reportBodyRiskItem(r: ReportRow) {
        Section("Audit flags") {
            r.riskFlags.forEach { f ->
                Row(verticalAlignment = Alignment.Top) {
                    // The severity text is shown as it is: "hard" is danger, "soft" is warning,
                    // and any other value is neutral.
                    Chip(
                        f.severity,
                        when (f.severity) {
                            "hard" -> ChipTone.Danger
                            "soft" -> ChipTone.Warning
                            else -> ChipTone.Neutral
                        },
                    )
                    Spacer(Modifier.width(8.dp))
                    // The weight gives the message the width left beside the chip, so long
                    // messages wrap instead of pushing the chip off the row.
                    Text(f.message, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
}

@Composable
private fun reportBodyHeaderItem(d: ReportDetail) {
        SectionTitle("Expenses (${d.entries.size})")
}

/**
 * Binds the handler to this entry, so the card receives a no-argument callback, or null when there
 * is no handler. EntryCard then limits the tap to claimants.
 */
@Composable
private fun reportBodyEntryItem(
    e: EntryRow,
    viewer: Viewer,
    onEntry: ((EntryRow) -> Unit)?,
    onReceipt: (Receipt) -> Unit,
    entryActions: (@Composable (EntryRow) -> Unit)?,
) {
            // Entries are only clickable when an entry handler is supplied.
            EntryCard(e, viewer, onEntry?.let { { it(e) } }, onReceipt, entryActions)
}

@Composable
private fun reportBodyReceiptsItem(d: ReportDetail, onReceipt: (Receipt) -> Unit) {
        Section("Receipts not attached to an expense") {
            d.unattachedReceipts.forEach { rc ->
                ReceiptRow(rc, { onReceipt(rc) })
            }
        }
}

@Composable
private fun reportBodyApprovalsItem(d: ReportDetail) {
        Section("Approval trail") {
            // Only steps with current set are listed. The section heading appears whenever
            // approvals has any row.
            d.approvals.filter { it.current }.forEach { a ->
                ApprovalLine(a.name, a.approverName, a.status, a.actedByName, a.actedAt, a.comment)
            }
        }
}

@Composable
private fun ColumnScope.reportDetailColumn(
    viewer: Viewer,
    detail: ReportDetail,
    report: ReportRow,
    postings: List<PostingView>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(report.name, style = MaterialTheme.typography.titleLarge)
            val range = Dates.range(report.startDate, report.endDate)
            // A blank range becomes null, so no stray separator is left. For example, a number
            // with an empty range shows just the number.
            Faint(listOfNotNull(report.number, range.ifBlank { null }).joinToString(" · "))
        }
        ReportStatusChip(report.status)
    }

    if (viewer != Viewer.CLAIMANT) {
        // The department is appended after " · " only when it is non-null.
        Faint("${detail.employee.name} (${detail.employee.code})${detail.employee.department?.let { " · $it" } ?: ""}")
    }
    report.purpose?.takeIf { it.isNotBlank() }?.let {
        Text(it, style = MaterialTheme.typography.bodyMedium)
    }

    HorizontalDivider(Modifier.padding(vertical = 4.dp))
    KeyValue("Claimed", rupees(report.totalClaimed), bold = true)
    // The Approved line appears only when it differs from the claimed total, so a fully approved
    // report shows only the claimed amount.
    if (report.totalApproved != report.totalClaimed) KeyValue("Approved", rupees(report.totalApproved))
    KeyValue("Reimbursable to employee", rupees(report.totalReimbursable))
    // GST input credit is shown only to finance viewers, and only when it is positive.
    if (viewer == Viewer.FINANCE && report.totalItc > 0) KeyValue("GST input credit", rupees(report.totalItc))
    detail.policy?.let { KeyValue("Policy", it.name) }

    // The callout and its spacer are added only when postingText returns a value.
    postingText(report, detail.actions, postings)?.let { (text, tone) ->
        Spacer(Modifier.height(4.dp))
        Callout(text, tone)
    }
}

@Composable
private fun pendingChangesItem(pending: List<ExpenseOp>) {
    Callout(
        "${pending.size} change${if (pending.size == 1) "" else "s"} to this report waiting to send:",
        Tone.Warning,
    ) {
        pending.forEach { Text("• ${it.label}", style = MaterialTheme.typography.bodySmall) }
    }
}

// History section of the report; the toggle button and the list share one open state.
@Composable
fun LazyItemScope.reportBodyItem(d: ReportDetail) {
    // Starts collapsed. While closed, the button shows the number of actions, e.g. "Show (4)".
    var open by remember { mutableStateOf(false) }
    Section("History", action = {
        TextButton(onClick = { open = !open }) {
            Text(if (open) "Hide" else "Show (${d.actions.size})")
        }
    }) {
        AnimatedVisibility(visible = open) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                d.actions.forEach { a ->
                    Column {
                        Text(
                            "${actionLabel(a.action)}${a.actorName?.let { " · $it" } ?: ""}",
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // Null parts are dropped before joining with an em dash, so an action
                        // without a comment shows only its time.
                        Faint(listOfNotNull(dateTime(a.at), a.comment).joinToString(" — "))
                    }
                }
            }
        }
    }
}

// Human-readable label for an audit action; unknown actions fall back to the raw key with spaces.
fun actionLabel(action: String): String = when (action) {
    "approve_payment" -> "Approved for payment"
    "adjust" -> "Amount adjusted"
    "create" -> "Created"
    "export" -> "Exported"
    "recall" -> "Recalled"
    "reject" -> "Rejected"
    "submit" -> "Submitted"
    "approve" -> "Approved"
    "itc_release" -> "GST credit released"
    "process" -> "Finance started processing"
    "pay" -> "Paid"
    "edit" -> "Edited"
    "post" -> "Posted to the books"
    "send_back" -> "Sent back"
    "comment" -> "Comment"
    else -> action.replace('_', ' ')
}

@Composable
fun ApprovalLine(step: String, approver: String?, status: String, actedBy: String?, actedAt: String?, comment: String?) {
    // Maps status to an icon and chip tone. "sent_back" is treated the same as "rejected", and
    // unrecognised statuses get the neutral icon.
    val (icon, tone) = when (status) {
        "approved" -> Icons.Outlined.CheckCircle to ChipTone.Success
        "rejected", "sent_back" -> Icons.Outlined.Cancel to ChipTone.Danger
        "pending" -> Icons.Outlined.HourglassTop to ChipTone.Info
        else -> Icons.Outlined.RemoveCircleOutline to ChipTone.Neutral
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Icon(icon, null, Modifier.padding(top = 2.dp).size(20.dp))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text("$step${approver?.let { " · $it" } ?: ""}", style = MaterialTheme.typography.bodyMedium)
            // The actor is named only when someone other than the assigned approver acted. If
            // actedBy equals approver, there is no "by" part.
            val by = actedBy?.takeIf { it != approver }?.let { "by $it" }
            val at = actedAt?.let { dateTime(it) }
            val note = comment?.let { "“$it”" }
            // The non-null parts are joined with " · ". If all three are null, a pending step
            // reads "Waiting" and any other status shows an empty line.
            val sub = listOfNotNull(by, at, note).joinToString(" · ").ifBlank { if (status == "pending") "Waiting" else "" }
            Faint(sub)
        }
        // Underscores become spaces, so the chip for "sent_back" reads "sent back".
        Chip(status.replace('_', ' '), tone)
    }
}

@Composable
fun ReceiptRow(rc: Receipt, onClick: () -> Unit) {
    // clickable comes before padding in the chain, so the vertical padding is part of the touch
    // area.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only "application/pdf" gets the PDF icon. Every other mime type shows the image icon.
        Icon(
            if (rc.mime == "application/pdf") Icons.Outlined.PictureAsPdf else Icons.Outlined.Image,
            contentDescription = null,
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(rc.fileName, style = MaterialTheme.typography.bodyMedium)
            // Integer division truncates: 1500 bytes shows "1 KB", and anything under 1024 bytes
            // shows "0 KB".
            Faint("${rc.bytes / 1024} KB")
        }
        Icon(Icons.Outlined.OpenInNew, contentDescription = "Open receipt")
    }
}

// =============================================================================
// Shared entry card
// =============================================================================

/**
 * The shared entry card. Viewer-aware: viewers other than [Viewer.CLAIMANT] get a button
 * that expands the details.
 *
 * A claimant's tap goes to [onClick] when there is one. [onReceipt] and [actions] are handed to
 * the expanded details.
 */
@Composable
fun EntryCard(
    e: EntryRow,
    viewer: Viewer,
    onClick: (() -> Unit)?,
    onReceipt: (Receipt) -> Unit,
    actions: (@Composable (EntryRow) -> Unit)? = null,
) {
    // Per-card expansion state. Only the Details button sets it, and nothing in the card sets it
    // back to false. Claimants never get that button, so their cards stay collapsed.
    var open by remember { mutableStateOf(false) }
    // The tap handler is passed only for claimants. For other viewers the card is not clickable,
    // even when onClick is given.
    AppCard(onClick = onClick?.takeIf { viewer == Viewer.CLAIMANT }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(kindIcon(e.kind, e.typeCode), null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                // The title falls back from merchant, to type name, to "Expense".
                Text(e.merchant ?: e.typeName ?: "Expense", style = MaterialTheme.typography.titleSmall)
                Faint(
                    listOfNotNull(
                        e.typeName,
                        Dates.format(e.date),
                        // Out-of-pocket is the default, so it isn't spelled out.
                        PaymentTypes.label(e.paymentType).takeIf { e.paymentType != "out_of_pocket" },
                    ).joinToString(" \u00b7 ")
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(money(e.amount, e.currency), style = MaterialTheme.typography.titleSmall)
                // For a non-INR entry, the rupee equivalent is shown under the original amount.
                if (e.currency != "INR") Faint(rupees(e.amountInr))
                // The approved amount is compared with amountInr, not with the original-currency
                // amount. So the line appears only when the approved rupee value differs.
                if (e.approvedAmount != null && e.approvedAmount != e.amountInr) {
                    Text(
                        "Approved ${rupees(e.approvedAmount)}",
                        color = MaterialTheme.colorScheme.tertiary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The receipt pill appears when the entry itself or any of its itemisations has a
            // receipt.
            if (e.receipts.isNotEmpty() || e.itemisations.any { it.receipts.isNotEmpty() }) Pill("Receipt \u2713")
            if (e.personal) Pill("Personal")
            // This pill is independent of the personal flag, so both personal pills can appear on
            // one card.
            if (e.personalPortion > 0L) Pill("Personal ${rupees(e.personalPortion)}")
            if (e.itemisations.isNotEmpty()) Pill("Itemised")
            // Shown either for a linked card transaction or for a company_card payment type.
            if (e.cardTxnId != null || e.paymentType == "company_card") Pill("Card")
            // Only mileage entries with a readable distance get this pill. For example, 12.345
            // renders as "12.3 km" using the default locale's format.
            if (e.kind == "mileage") e.mileageKm()?.let { Pill("%.1f km".format(it)) }
        }
        // Violations of the entry and of all its itemisations are listed together.
        ViolationLines(e.violations + e.itemisations.flatMap { it.violations })
        e.justification?.takeIf { it.isNotBlank() }?.let { Faint("Justification: $it") }
        e.adjustmentReason?.let { Faint("Adjusted: $it") }
        AnimatedVisibility(open) {
            EntryCardDetails(e, viewer, actions, onReceipt)
        }
        // The Details button disappears once the card is open.
        if (!open && viewer != Viewer.CLAIMANT) {
            TextButton(onClick = { open = true }, contentPadding = PaddingValues(0.dp)) {
                Text("Details")
            }
        }
        if (open && viewer == Viewer.CLAIMANT && actions == null) {
            e.receipts.isEmpty()
        }
    }
}

// Expanded detail block of an entry card: the entry's fields, attendees, cost centres,
// receipts and any caller-supplied actions.
@Composable
private fun AnimatedVisibilityScope.EntryCardDetails(
    e: EntryRow,
    viewer: Viewer,
    actions: (@Composable (EntryRow) -> Unit)?,
    onReceipt: (Receipt) -> Unit,
) {
    Column(
        Modifier.padding(top = 6.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Each optional field gets a row only when present. Tax components appear only when
        // positive.
        e.description?.let { KeyValue("Description", it) }
        e.invoiceNo?.let { KeyValue("Invoice no.", it) }
        e.supplierGstin?.let { KeyValue("Supplier GSTIN", it) }
        e.placeOfSupply?.let { KeyValue("Place of supply", it) }
        if (e.taxableValue != null) KeyValue("Taxable value", rupees(e.taxableValue))
        if (e.cgst > 0) KeyValue("CGST", rupees(e.cgst))
        if (e.sgst > 0) KeyValue("SGST", rupees(e.sgst))
        if (e.igst > 0) KeyValue("IGST", rupees(e.igst))
        // GST credit is shown to non-claimants when itcReasonLabel returns a label. A positive
        // itcAmount is prefixed to the reason with " · ", otherwise the reason stands alone.
        if (viewer != Viewer.CLAIMANT) {
            itcReasonLabel(e.itcReason)?.let { r ->
                KeyValue("GST credit (ITC)", if (e.itcAmount > 0) "${rupees(e.itcAmount)} · $r" else r)
            }
        }
        // Itemisation rows are indented by two leading spaces. The label falls back from
        // description, to typeName, to "Part", and personal parts get " (personal)".
        e.itemisations.forEach { c ->
            KeyValue(
                "  ${c.description ?: c.typeName ?: "Part"}${if (c.personal) " (personal)" else ""}",
                rupees(c.amount),
            )
        }
        if (e.attendees.isNotEmpty()) KeyValue("Attendees", e.attendees.joinToString(", ") { it.name ?: "Employee" })
        // Each allocation shows its percent when one is set, otherwise its amount in rupees.
        if (e.allocations.isNotEmpty()) KeyValue("Cost centres", e.allocations.joinToString(", ") { a -> a.percent?.let { "${Dates.number(it)}%" } ?: rupees(a.amount) })
        (e.receipts + e.itemisations.flatMap { it.receipts }).forEach { rc ->
            ReceiptRow(rc) { onReceipt(rc) }
        }
        // Caller-supplied actions render last, below the receipts. The entry's own receipts come
        // before those of its itemisations.
        actions?.invoke(e)
    }
}

/**
 * Reads meta.mileage.km from the entry's JSON metadata. content is the primitive's raw text, so
 * both 40 and "40" give 40.0. The result is null when a level is missing, has the wrong shape, or
 * is not numeric.
 */
fun EntryRow.mileageKm(): Double? =
    (meta?.get("mileage") as? JsonObject)?.get("km")
        ?.let { it as? JsonPrimitive }
        ?.content?.toDoubleOrNull()

// Picks an icon by entry kind first, then by category code.
fun kindIcon(kind: String, code: String?): ImageVector = when {
    // Kind is checked before code, so a mileage entry with code "TAXI" still gets the car icon.
    kind == "mileage" -> Icons.Outlined.DirectionsCar
    kind == "per_diem" -> Icons.Outlined.Restaurant
    kind == "card" -> Icons.Outlined.CreditCard
    code == "AIR" -> Icons.Outlined.Flight
    code == "RAIL" -> Icons.Outlined.Train
    code == "TAXI" || code == "LOCAL" -> Icons.Outlined.LocalTaxi
    code == "HOTEL" -> Icons.Outlined.Hotel
    // MEAL and ENT share the restaurant icon with the per_diem kind.
    code == "MEAL" || code == "ENT" -> Icons.Outlined.Restaurant
    code == "FUEL" -> Icons.Outlined.LocalGasStation
    code == "PHONE" -> Icons.Outlined.PhoneAndroid
    else -> Icons.Outlined.ReceiptLong
}

@Composable
fun TotalsBar(label: String, amount: Long) {
    // The label takes all remaining width, so the formatted amount stays at the right edge.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
        Text(rupees(amount), style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold)
    }
}

package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.norvorix.core.ui.common.AppCard
import com.norvorix.core.ui.common.Faint
import com.norvorix.feature.expenses.data.EntryRow
import com.norvorix.feature.expenses.data.Receipt

@Composable
fun ReceiptRow(rc: Receipt, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only an exact "application/pdf" mime gets the PDF icon; any other value, including other
        // casings, gets the image icon.
        Icon(
            if (rc.mime == "application/pdf") Icons.Outlined.PictureAsPdf else Icons.Outlined.Image,
            contentDescription = null,
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(rc.fileName, style = MaterialTheme.typography.bodyMedium)
            // Integer division truncates, so 1,500 bytes shows "1 KB" and anything under 1,024
            // shows "0 KB".
            Faint("${rc.bytes / 1024} KB")
        }
        Icon(Icons.Outlined.OpenInNew, contentDescription = "Open receipt")
    }
}

@Composable
fun EntryCard(
    e: EntryRow,
    viewer: Viewer,
    onClick: (() -> Unit)?,
    onReceipt: (Receipt) -> Unit,
    actions: (@Composable (EntryRow) -> Unit)? = null,
) {
    // Starts open for non-claimants when a violation above "info" is present.
    var open by remember { mutableStateOf(viewer != Viewer.CLAIMANT && e.violations.any { it.severity != "info" }) }
    // A claimant with an onClick handler opens the entry; everyone else, or a claimant without
    // one, only toggles expansion.
    AppCard(onClick = {
        if (onClick != null && viewer == Viewer.CLAIMANT) onClick() else open = !open
    }) {
        // ── Header row (amount + vendor) ──
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(num(e.totalAmount), fontWeight = FontWeight.Bold); Spacer(Modifier.width(8.dp))
            // A null vendor falls back to the category, and the weight keeps the chevron visible.
            Text(e.vendor ?: e.category, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            Icon(if (open) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore, contentDescription = null)
        }
        RequirementChecklist(e.requirements)
        // Approvers and finance see the state chip in a row; finance also gets a violation count
        if (viewer == Viewer.APPROVER || viewer == Viewer.FINANCE) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                EntryStateChip(e.state)
                // The badge uses the same non-"info" test as the initial open state, so entries
                // with only info violations show no count.
                if (viewer == Viewer.FINANCE && e.violations.any { it.severity != "info" }) ViolationCountBadge(e.violations)
            }
        } else {
            EntryStateChip(e.state)
        }
        if (open) {
            // Receipts and actions render only while expanded; a null actions draws nothing.
            e.receipts.forEach { rc -> ReceiptRow(rc, onClick = { onReceipt(rc) }) }
            actions?.invoke(e)
        }
    }
}

package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.HourglassTop
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norvorix.core.ui.common.Faint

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
    // Unrecognised statuses get the neutral icon and tone.
    val (icon, tone) = when (status) {
        "approved" -> Icons.Outlined.CheckCircle to ChipTone.Success
        "rejected", "sent_back" -> Icons.Outlined.Cancel to ChipTone.Danger
        "pending" -> Icons.Outlined.HourglassTop to ChipTone.Info
        else -> Icons.Outlined.RemoveCircleOutline to ChipTone.Neutral
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // No content description, because the chip text already carries the status.
        Icon(icon, null, Modifier.padding(top = 2.dp).size(20.dp))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // The approver is appended after " · " only when present.
            Text("$step${approver?.let { " · $it" } ?: ""}", style = MaterialTheme.typography.bodyMedium)
            // Name the actor only when someone other than the assigned approver acted; a null
            // approver always shows it.
            val by = actedBy?.takeIf { it != approver }?.let { "by $it" }
            val at = actedAt?.let { dateTime(it) }
            val note = comment?.let { "“$it”" }
            // With no actor, time or comment, a pending step reads "Waiting" and any other status
            // leaves the line empty.
            val sub = listOfNotNull(by, at, note).joinToString(" · ").ifBlank { if (status == "pending") "Waiting" else "" }
            Faint(sub)
        }
        // Underscores become spaces, so "sent_back" shows as "sent back".
        Chip(status.replace('_', ' '), tone)
    }
}

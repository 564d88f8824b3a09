package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.DocumentScanner
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norvorix.feature.expenses.data.EntryRow

// Detail route for an entry, chosen by the entry's kind.
internal fun entryRoute(reportId: String, e: EntryRow): String =
    when (e.kind) {
        "mileage" -> XRoutes.mileage(reportId, e.id)
        "per_diem" -> XRoutes.perDiem(reportId, e.id)
        else -> XRoutes.entry(reportId, e.id)
    }

// ── Add expense dialog: receipt scan / captured receipts / manual / mileage / per diem / card txn ──

@Composable
private fun AddExpenseDialog(onDismiss: () -> Unit, onPick: (String) -> Unit) {
    val x = expenseModule()
    // The count is shown in the label. For example, 3 drafts give "From captured receipts (3)".
    val inbox = x.drafts.inbox.size
    // listOfNotNull drops the null entry, so the captured-receipts option appears only when the
    // inbox holds at least one draft. The list order is the display order.
    val options = listOfNotNull(
        AddOption("capture", "Scan a receipt", Icons.Outlined.DocumentScanner),
        if (inbox > 0) AddOption("inbox", "From captured receipts (" + inbox + ")", Icons.Outlined.Inbox) else null,
        AddOption("regular", "Enter manually", Icons.Outlined.Edit),
        AddOption("mileage", "Mileage", Icons.Outlined.DirectionsCar),
        AddOption("perdiem", "Per diem", Icons.Outlined.Restaurant),
        AddOption("card", "Company card transaction", Icons.Outlined.CreditCard),
    )
    // The only button is Cancel, which dismisses. Picking a row calls onPick but does not close
    // the dialog, so the caller must do that.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text("Cancel") } },
        title = { Text("Add expense") },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The whole row is clickable, not just the text, and it passes the option's key
                // string to onPick.
                options.forEach { o ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onPick(o.key) }.padding(vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The content description is null because the label beside the icon
                        // already describes the row.
                        Icon(o.icon, null, tint = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(14.dp))
                        Text(o.label, style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }
        },
    )
}

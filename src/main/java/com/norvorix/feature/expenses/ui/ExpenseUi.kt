/*
 * Helpers shared by the expense screens: money and IST time formatting, error helpers, and small
 * composables for rows, chips, pickers, amount input and a verdict dialog. Formatting goes through
 * Money and Dates. The chip helpers map a tone to a background and foreground pair, taken from
 * LocalStatusColors or the Material color scheme, and then draw a StatusPill. Pickers, fields and
 * rows show what the caller passes and report changes through callbacks, keeping only menu-open or
 * comment state locally.
 */
package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.norvorix.core.IST
import com.norvorix.core.Dates
import com.norvorix.core.Money
import com.norvorix.core.data.remote.toApiException
import com.norvorix.core.ui.common.Faint
import com.norvorix.core.ui.common.StatusPill
import com.norvorix.core.ui.common.userMessage
import com.norvorix.core.ui.theme.LocalStatusColors
import com.norvorix.feature.expenses.ExpenseHost
import com.norvorix.feature.expenses.ExpenseModule
import com.norvorix.feature.expenses.data.ReportStatus
import com.norvorix.feature.expenses.data.Violation
import java.time.Instant
import java.time.format.DateTimeParseException

/** The expenses module, from the application. */
@Composable
fun expenseModule(): ExpenseModule = (LocalContext.current.applicationContext as ExpenseHost).expenses

/** Paise shown as rupees. */
fun rupees(paise: Long): String = Money.format(paise)

/** An amount in its own currency; rupees for INR. */
fun money(amount: Long, currency: String): String =
    if (currency == "INR") rupees(amount) else "$currency ${Money.format(amount, false)}"

/** An instant as "5 Jan 2026, 09:12" on the IST clock. */
fun dateTime(at: Instant): String {
    // Converting to IST before taking date and time makes the result independent of the device's
    // time zone.
    val t = at.atZone(IST)
    // Hour and minute are zero-padded, so 9:05 becomes "09:05"; seconds are dropped.
    return "${Dates.format(t.toLocalDate())}, %02d:%02d".format(t.hour, t.minute)
}

/** An ISO timestamp as [dateTime]; text that isn't one is shown as it is. */
fun dateTime(iso: String): String = try {
    dateTime(Instant.parse(iso))
} catch (e: DateTimeParseException) {
    // Any text Instant.parse rejects lands here and is shown unchanged.
    iso
}

/** A sentence for the user about a failed expense call. */
fun expenseMessage(t: Throwable): String = userMessage(t)

/** Whether [t] means the server could not be reached. */
fun isOffline(t: Throwable): Boolean = t.toApiException().isNetwork

/** A label on the left and its value on the right, with an optional [sub] line. */
@Composable
fun KeyValue(label: String, value: String, sub: String? = null, bold: Boolean = false) {
    // Top alignment keeps the value level with the label when a sub line makes the left column
    // taller.
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
        // The weight gives the label column the spare width, so the value keeps its natural width
        // at the end.
        Column(Modifier.weight(1f)) {
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // A blank sub is treated as absent.
            sub?.takeIf { it.isNotBlank() }?.let { Faint(it) }
        }
        Spacer(Modifier.width(8.dp))
        // A null weight keeps the text's default weight.
        Text(value, textAlign = TextAlign.End, fontWeight = if (bold) FontWeight.SemiBold else null)
    }
}

/** A tappable row: optional icon, two lines of text and an optional trailing part. */
@Composable
fun ListRow(
    primary: String,
    secondary: String? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    // Clickable is added only when onClick is given, so rows without one get no ripple or click
    // handling.
    Row(
        Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each spacer is added only together with its leading or trailing part.
        leading?.let { it(); Spacer(Modifier.width(12.dp)) }
        Column(Modifier.weight(1f)) {
            Text(primary, style = MaterialTheme.typography.bodyLarge)
            secondary?.takeIf { it.isNotBlank() }?.let { Faint(it) }
        }
        trailing?.let { Spacer(Modifier.width(8.dp)); it() }
    }
}

/** A short status word, tinted by [tone]. */
@Composable
internal fun Chip(text: String, tone: ChipTone = ChipTone.Neutral) {
    val s = LocalStatusColors.current
    // Info uses the theme's primary container; the other tones take their pair from
    // LocalStatusColors.
    val (bg, fg) = when (tone) {
        ChipTone.Neutral -> s.neutral to s.onNeutral
        ChipTone.Info -> MaterialTheme.colorScheme.primaryContainer to MaterialTheme.colorScheme.onPrimaryContainer
        ChipTone.Success -> s.success to s.onSuccess
        ChipTone.Warning -> s.warning to s.onWarning
        ChipTone.Danger -> s.danger to s.onDanger
    }
    StatusPill(text, bg, fg)
}

/** A neutral marker such as "Itemised". */
@Composable
fun Pill(text: String) = Chip(text, ChipTone.Neutral)

/** A report's status as a chip. */
@Composable
fun ReportStatusChip(status: String) = Chip(
    ReportStatus.label(status),
    when (status) {
        // Any status not listed here gets Neutral; the chip text comes from ReportStatus.label.
        ReportStatus.APPROVED, ReportStatus.APPROVED_FOR_PAYMENT, ReportStatus.PAID -> ChipTone.Success
        ReportStatus.SUBMITTED, ReportStatus.PROCESSING -> ChipTone.Info
        ReportStatus.SENT_BACK, ReportStatus.RECALLED -> ChipTone.Warning
        ReportStatus.REJECTED -> ChipTone.Danger
        else -> ChipTone.Neutral
    },
)

/** Marks something saved on this phone and not yet sent. */
@Composable
fun WaitingChip() = Chip("Waiting to send", ChipTone.Warning)

/** Policy findings, hard ones first in red. */
@Composable
fun ViolationLines(violations: List<Violation>) {
    val s = LocalStatusColors.current
    // sortedBy is stable, so hard findings keep their order among themselves, as do the rest; any
    // severity other than "hard" counts as soft.
    violations.sortedBy { if (it.severity == "hard") 0 else 1 }.forEach { v ->
        Text(
            v.message, style = MaterialTheme.typography.bodySmall,
            color = if (v.severity == "hard") s.onDanger else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
fun SectionTitle(text: String) {
    // The top padding separates a section from the one above and adds to the parent's own spacing.
    Text(text, Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleMedium)
}

/** Picks one of [options] (value to label). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun <T> Picker(
    label: String,
    options: List<Pair<T, String>>,
    selected: T,
    onChange: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only the menu-open flag is kept here; the selected value lives with the caller.
    var open by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = open, onExpandedChange = { open = it }, modifier = modifier) {
        // Shows the label of the matching option, or empty text if the selected value is not among
        // the options; being read-only with a no-op onValueChange, only menu taps change it.
        OutlinedTextField(
            value = options.firstOrNull { it.first == selected }?.second.orEmpty(), onValueChange = {}, readOnly = true,
            label = { Text(label) }, singleLine = true,
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = open) },
            modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
        )
        ExposedDropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Picking an item reports the value and then closes the menu.
            options.forEach { (value, text) -> DropdownMenuItem(text = { Text(text) }, onClick = { onChange(value); open = false }) }
        }
    }
}

/** A rupee amount typed as text; parsing is the caller's. */
@Composable
fun AmountField(label: String, value: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier, supportingText: String? = null) {
    // Only digits, dots and commas pass, up to 16 characters; "1,250.50" passes unchanged and
    // "₹12a" becomes "12".
    OutlinedTextField(
        value, { v -> onValueChange(v.filter { it.isDigit() || it == '.' || it == ',' }.take(16)) },
        label = { Text(label) }, singleLine = true, modifier = modifier.fillMaxWidth(),
        supportingText = supportingText?.let { { Text(it) } },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
}

/** Confirms a verdict (approve / send-back / reject) with an optional comment. */
@Composable
fun DecisionDialog(verdict: String, title: String, onDismiss: () -> Unit, onConfirm: (comment: String?) -> Unit) {
    // The comment is kept in the dialog, cut to 500 characters, and a blank one is passed on as
    // null.
    var comment by remember { mutableStateOf("") }
    // Confirm is always enabled for "approve"; other verdicts need a non-blank reason.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                comment, { comment = it.take(500) }, label = { Text(if (verdict == "approve") "Comment (optional)" else "Reason") },
                modifier = Modifier.fillMaxWidth(), minLines = 2,
            )
        },
        confirmButton = {
            TextButton({ onConfirm(comment.trim().ifEmpty { null }) }, enabled = verdict == "approve" || comment.isNotBlank()) {
                // Any verdict other than "approve" or "send-back" is labelled Reject.
                Text(when (verdict) { "approve" -> "Approve"; "send-back" -> "Send back"; else -> "Reject" })
            }
        },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
    )
}

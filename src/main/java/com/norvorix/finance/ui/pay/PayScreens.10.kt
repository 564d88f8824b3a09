package com.norvorix.finance.ui.pay

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.norvorix.core.Dates
import com.norvorix.core.Money
import com.norvorix.core.data.remote.Declaration
import com.norvorix.core.ui.common.BusyButton
import com.norvorix.core.ui.common.Faint
import com.norvorix.core.ui.common.act
import com.norvorix.finance.AppContainer
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

private val FLAGS = listOf(
    "metro" to "I live in a metro city (HRA 50%)",
    "selfSenior" to "I am a senior citizen",
    "parentsSenior" to "My parents are senior citizens",
)

/** Declaration form content: amount fields, flag checkboxes and, unless locked, the save button. */
@Composable
fun ColumnScope.DeclarationFormContent(
    fy: String, locked: Boolean, invalid: Set<String>,
    d: Declaration, amounts: SnapshotStateMap<String, String>, flags: SnapshotStateMap<String, Boolean>,
    scope: CoroutineScope, snackbar: SnackbarHostState, onSaved: (Declaration) -> Unit, c: AppContainer,
    busyState: MutableState<Boolean>,
) {
    // The caller owns the busy state, so it outlives this content.
    var busy by busyState
    // fy must be an ISO date such as 2024-04-01; any other form makes LocalDate.parse throw.
    Faint("Amounts in rupees for ${Dates.fyLabel(LocalDate.parse(fy))}.")
    for ((key, label) in AMOUNTS) {
        OutlinedTextField(
            // Keep only digits, '.' and ',' while typing, capped at 16 characters.
            value = amounts[key].orEmpty(),
            onValueChange = { raw -> amounts[key] = raw.filter { it.isDigit() || it == '.' || it == ',' }.take(16) },
            label = { Text(label) }, prefix = { Text("₹") }, singleLine = true, enabled = !locked,
            isError = key in invalid,
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                keyboardType = androidx.compose.ui.text.input.KeyboardType.Decimal),
        )
    }
    for ((key, label) in FLAGS) {
        // A flag missing from the map counts as unchecked.
        Row(Modifier.fillMaxWidth().toggleable(value = flags[key] == true, enabled = !locked,
            role = Role.Checkbox, onValueChange = { flags[key] = it }).padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // With onCheckedChange null the box only shows state; the Row's toggleable takes the
            // click, so one tap toggles once.
            Checkbox(checked = flags[key] == true, onCheckedChange = null, enabled = !locked)
            Spacer(Modifier.width(8.dp))
            Text(label)
        }
    }
    if (!locked) {
        // Any field marked invalid by the caller disables saving.
        val canSave = invalid.isEmpty()
        BusyButton(
            "Save declaration",
            busy = busy, enabled = canSave, busyText = "Saving…",
            onClick = {
                // Keep all stored keys that are not form fields; replace the amounts and flags.
                val keep = buildJsonObject {
                    // Stored keys that are neither amount nor flag fields are copied through
                    // unchanged, so saving the form never drops them.
                    for ((k, v) in d.values) if (AMOUNTS.none { it.first == k } && FLAGS.none { it.first == k }) put(k, v)
                    // A blank, unparseable, zero or negative amount leaves its key out of the
                    // saved object instead of storing zero.
                    for ((key, _) in AMOUNTS) Money.parseRupees(amounts[key].orEmpty())?.takeIf { m -> m > 0 }
                        ?.let { put(key, JsonPrimitive(it)) }
                    // Unchecked flags are left out rather than saved as false, so a missing key
                    // and false read the same.
                    for ((key, _) in FLAGS) if (flags[key] == true) put(key, JsonPrimitive(true))
                }
                scope.act(snackbar, "Declaration saved", { busy = it }) { onSaved(c.finance.declarationSave(fy, keep)) }
            },
        )
    }
}

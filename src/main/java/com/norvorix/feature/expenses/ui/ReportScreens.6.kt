package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norvorix.core.ui.common.Callout
import com.norvorix.core.ui.common.Tone
import com.norvorix.feature.expenses.data.ReportDetail

@Composable
private fun SubmitDialog(
    d: ReportDetail, busy: Boolean, onDismiss: () -> Unit,
    onSubmit: (justifications: Map<String, String>, notesToApprover: String) -> Unit,
) {
    val hard = d.hardBlocks
    val needs = d.needsJustification
    // Keyed by expense id, so each entry in needs keeps its own text across recompositions.
    val texts = remember { mutableStateMapOf<String, String>() }
    var comment by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (hard.isEmpty()) {
                // Every entry in needs gets a key in the map, so a field left untouched is sent as
                // an empty string. The button is disabled while busy, so a second tap can't send
                // again.
                Button(
                    onClick = { onSubmit(needs.associate { it.id to texts[it.id].orEmpty() }, comment) },
                    enabled = !busy,
                ) { Text("Submit") }
            } else {
                // With any hard block there is no way to submit; OK only dismisses.
                TextButton(onClick = onDismiss) { Text("OK") }
            }
        },
        dismissButton = {
            if (hard.isEmpty()) {
                TextButton(onClick = onDismiss) { Text("Cancel") }
            }
        },
        title = { Text(if (hard.isNotEmpty()) "Can't submit yet" else "Submit for approval?") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (hard.isNotEmpty()) {
                    Callout(title = "These must be fixed first:", tone = Tone.Danger) {
                        hard.forEach { (e, v) ->
                            Text("• ${e.merchant ?: e.typeName}: ${v.message}", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                } else {
                    KeyValue("Total claimed", d.report.totalClaimed.rupees(), emphasize = true)
                    KeyValue("Reimbursable to you", d.report.totalReimbursable.rupees())
                    needs.forEach { e ->
                        val v = e.violations.first { it.justify }
                        Text("${e.merchant ?: e.typeName}: ${v.message}", style = MaterialTheme.typography.bodyMedium)
                        OutlinedTextField(
                            value = texts[e.id].orEmpty(),
                            onValueChange = { texts[e.id] = it.take(1000) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Justification (min 10 characters)") },
                        )
                    }
                    // The note is capped at 2000 characters in the same way.
                    OutlinedTextField(
                        value = comment,
                        onValueChange = { comment = it.take(2000) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Note to your manager (optional)") },
                    )
                }
            }
        },
    )
}

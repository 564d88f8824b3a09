package com.norvorix.finance.ui.pay

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.norvorix.core.Money
import com.norvorix.core.data.remote.Declaration
import com.norvorix.core.data.remote.flag
import com.norvorix.core.data.remote.paise
import com.norvorix.core.ui.common.LoadView
import com.norvorix.core.ui.common.LocalSnackbar
import com.norvorix.core.ui.common.Section
import com.norvorix.core.ui.common.rememberLoad
import com.norvorix.finance.ui.common.container
import kotlinx.coroutines.launch

private val FLAGS = listOf(
    "metro" to "I live in a metro city (HRA 50%)",
    "selfSenior" to "I am a senior citizen",
    "parentsSenior" to "My parents are senior citizens"
)

@Composable
private fun Declarations(fy: String) {
    val data = rememberLoad("declarations", fy) { session.api { declaration(fy) } }
    LoadView(data) { decl ->
        if (decl.taxRegime == "new") {
            item {
                Text(
                    "You're on the new regime, which allows very few deductions " +
                        "(80CCD(2) and 80CCH have a small space). Changing run-by-run " +
                        "makes it messy — talk to your employer if this isn't right.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.tertiary
                )
            }
        }
        if (decl.verified) {
            item {
                Text(
                    "Declaration verified by employer — contact your employer to change it.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }
        // Keying the item on updatedAt makes the list treat each saved version as a new item, so
        // the form is rebuilt from the server's values instead of keeping old composition state.
        item(key = "form-${decl.updatedAt}") {
            DeclarationForm(fy, decl, onSaved = { data.setData(it) })
        }
        // A proof change reloads the whole declaration, since proofs can alter its state.
        item { Proofs(fy, decl, onChanged = { data.reload() }) }
    }
}

@Composable
private fun DeclarationForm(fy: String, decl: Declaration, onSaved: (Declaration) -> Unit) {
    val c = container()
    val scope = rememberCoroutineScope()
    val snack = LocalSnackbar.current
    // A verified declaration disables every field and checkbox and hides Save.
    val locked = decl.verified

    // Both state maps are rebuilt whenever decl changes, so any unsaved edits are dropped when a
    // new declaration arrives.
    val amounts = remember(decl) {
        mutableStateMapOf<String, String>().apply {
            AMOUNTS.forEach { (key, _) -> put(key, Money.toInput(decl.values.paise(key))) }
        }
    }
    val flags = remember(decl) {
        mutableStateMapOf<String, Boolean>().apply {
            FLAGS.forEach { (key, _) -> put(key, decl.values.flag(key)) }
        }
    }
    var busy by remember { mutableStateOf(false) }

    // Keys whose entered amount does not parse as rupees; saving is blocked while any remain.
    val invalid = amounts.filterValues { v -> Money.parseRupees(v) == null }.keys

    Section("Investment declaration") {
        if (!locked) {
            Text(
                "Declare what you expect to claim; proofs verify it at filing time. " +
                    "Amounts are your estimate for the whole year, in rupees.",
                style = MaterialTheme.typography.bodySmall
            )
        }

        AMOUNTS.forEach { (key, label) ->
            OutlinedTextField(
                value = amounts[key].orEmpty(),
                onValueChange = { amounts[key] = it.filter { ch -> ch.isDigit() || ch == '.' } },
                label = { Text(label) },
                enabled = !locked,
                singleLine = true,
                isError = key in invalid,
                prefix = { Text("₹ ") },
                modifier = Modifier.fillMaxWidth()
            )
        }

        Text(
            "Household (used for 80G proof checks)",
            style = MaterialTheme.typography.titleSmall
        )
        FLAGS.forEach { (key, label) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = flags[key] == true, onCheckedChange = { flags[key] = it }, enabled = !locked)
                Text(label, modifier = Modifier.weight(1f))
            }
        }

        if (!locked) {
            Button(
                onClick = {
                    scope.launch {
                        busy = true
                        try {
                            val values = linkedMapOf<String, Any>()
                            // Unparseable amounts are skipped, but Save is disabled while any
                            // remain, so this only guards against a race.
                            amounts.forEach { (key, value) ->
                                Money.parseRupees(value)?.let { values[key] = it }
                            }
                            // Every flag is sent, false included, so unchecking a box clears it
                            // rather than leaving the old value.
                            flags.forEach { (key, _) -> values[key] = flags[key] == true }
                            val next = c.session.api { saveDeclaration(fy, values) }
                            // The server's response replaces the loaded data, which changes
                            // updatedAt and rebuilds the form.
                            onSaved(next)
                            snack.showSnackbar("Declaration saved")
                        } catch (e: Exception) {
                            snack.showSnackbar(e.message ?: "Couldn't save declaration")
                        } finally {
                            // Reset in finally so a failed save does not leave the button stuck
                            // disabled.
                            busy = false
                        }
                    }
                },
                enabled = !busy && invalid.isEmpty(),
                modifier = Modifier.fillMaxWidth()
            ) { Text(if (busy) "Saving…" else "Save declaration") }
        }
    }
}

package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.norvorix.core.ui.common.Callout
import com.norvorix.core.ui.common.LocalSnackbar
import com.norvorix.core.ui.common.Tone
import com.norvorix.core.ui.common.BusyButton
import com.norvorix.core.ui.common.DateField
import com.norvorix.core.ui.common.Faint
import kotlinx.coroutines.launch

//region — advance form (standalone — travel advances ride the trip request)

@Composable
fun AdvanceFormScreen(nav: NavHostController) {
    val x = expenseModule()
    val scope = rememberCoroutineScope()
    val snack = LocalSnackbar.current
    var purpose by remember { mutableStateOf("") }
    var amt by remember { mutableStateOf("") }
    var needed by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Faint("For a trip, ask for the advance on the travel request instead — it is approved with the trip.")
        // Purpose is capped at 500 characters, whether typed or pasted.
        OutlinedTextField(purpose, { purpose = it.take(500) }, label = { Text("Purpose") }, modifier = Modifier.fillMaxWidth())
        AmountField("Amount", amt, { amt = it })
        DateField("Needed by (optional)", needed, { needed = it }, max = com.norvorix.core.ui.common.todayIso())
        err?.let { Callout(it, Tone.Danger) }
        BusyButton("Submit request", busy) {
            val amount = amt.toDoubleOrNull()
            if (amount == null) {
                err = "Enter a valid amount"
            } else {
                scope.launch {
                    busy = true
                    // Clears the previous attempt's message before the new request starts.
                    err = null
                    try {
                        // A blank needed-by date is sent as null, not as an empty string.
                        x.requestAdvance(purpose, amount, needed.ifBlank { null })
                        snack.showSnackbar("Advance requested")
                        // Leaving the screen happens only after the request and the snackbar both
                        // finish; if the request throws, the form stays open with its values.
                        nav.popBackStack()
                    } catch (e: Exception) {
                        err = e.message
                    } finally {
                        // Runs on success and failure alike, so the button is usable again after
                        // an error.
                        busy = false
                    }
                }
            }
        }
    }
}
//endregion

/*
 * Handles a mileage line's location lookups and its save button, working on Compose MutableState
 * holders that the caller owns and passes in. Each locate helper calls locateMileage for one end
 * of the trip. Its callback writes the returned label and point into that end's state and passes
 * null to the route setter. The save button shows the previewed amount, checks the entered fields
 * and records any message as the error. Only if there is no error does it build an EntryInput and
 * launch mileageSaveAction in the given scope.
 */
package com.norvorix.feature.expenses.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.norvorix.core.ui.common.BusyButton
import com.norvorix.core.ui.common.act
import com.norvorix.feature.expenses.ExpenseModule
import com.norvorix.feature.expenses.data.AllowanceOptions
import com.norvorix.feature.expenses.data.EntryInput
import com.norvorix.feature.expenses.data.MileageComputed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ────────────────────────────────────────────────────────────────────────────
// Business mileage claim: an expense line of type "mileage", saved through the
// same entry input as other lines. The amount shown on the save button is a preview.

private fun mileageLocateFrom(
    x: ExpenseModule,
    askLocation: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    context: Context,
    pendingLocate: MutableState<Boolean>,
    from: MutableState<String>,
    fromPt: MutableState<Pair<Double, Double>?>,
    route: MutableState<RouteResult?>,
) {
    locateMileage(x, askLocation, scope, snackbar, context, pendingLocate) { label, pt ->
        setMileageFrom(from, label)
        setMileageFromPt(fromPt, pt)
        // Passing null here stops a route worked out for the old starting point from staying in
        // place after that point changes.
        setMileageRoute(route, null)
    }
}

private fun mileageLocateTo(
    x: ExpenseModule,
    askLocation: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    context: Context,
    pendingLocate: MutableState<Boolean>,
    to: MutableState<String>,
    toPt: MutableState<Pair<Double, Double>?>,
    route: MutableState<RouteResult?>,
) {
    locateMileage(x, askLocation, scope, snackbar, context, pendingLocate) { label, pt ->
        setMileageTo(to, label)
        setMileageToPt(toPt, pt)
        // Clears the route for the same reason as the start lookup does, so editing either end
        // drops the previous route.
        setMileageRoute(route, null)
    }
}

@Composable
private fun mileageSaveButton(
    o: AllowanceOptions, scope: CoroutineScope, x: ExpenseModule, reportId: String, entryId: String,
    nav: NavHostController, snackbar: SnackbarHostState,
    preview: MutableState<MileageComputed?>, busy: MutableState<Boolean>,
    vehicle: MutableState<String?>, from: MutableState<String>, to: MutableState<String>,
    fromPt: MutableState<Pair<Double, Double>?>, toPt: MutableState<Pair<Double, Double>?>,
    roundTrip: MutableState<Boolean>, source: MutableState<String>,
    manualKm: MutableState<String>, manualReason: MutableState<String>,
    trip: MutableState<TripHistoryItem?>, startHome: MutableState<Boolean>,
    endHome: MutableState<Boolean>, purpose: MutableState<String>,
    error: MutableState<String?>, date: MutableState<String>, justification: MutableState<String>,
) {
    // gross is null when there is no preview, and the label is then just "Save mileage" with no
    // amount.
    val gross = mileagePreview(preview)?.amount
    val label = "Save mileage" + (gross?.let { " ${rupees(it)}" } ?: "")
    BusyButton(
        text = label, busy = mileageBusy(busy),
        modifier = Modifier.navigationBarsPadding().padding(12.dp),
    ) {
        val meta = mileageMeta(vehicle, from, to, fromPt, toPt, roundTrip, source, manualKm, manualReason,
            trip, startHome, endHome, purpose)
        // The branches are checked in order and only the first match becomes the error. Because a
        // null meta is caught first, the later branches can read its fields.
        setMileageError(error, when {
            meta == null -> "Choose the vehicle and enter from / to."
            // A manualKm that is missing counts as 0.0, so a missing, zero or negative distance
            // all give this message.
            mileageSource(source) == "manual" && (meta.manualKm ?: 0.0) <= 0.0 -> "Enter the distance."
            // This case is checked only when the manualReasonRequired setting is on. Otherwise a
            // manual distance with no reason gets through.
            mileageSource(source) == "manual" && o.settings.mileage.manualReasonRequired && meta.manualReason == null -> "Say why the distance is entered by hand."
            mileageSource(source) == "gps" && meta.gpsTripId == null -> "Choose the recorded trip."
            else -> null
        })
        // The error is read back through mileageError rather than from the when result. Checking
        // meta again here lets the code below use it as non-null.
        if (mileageError(error) != null || meta == null) return@BusyButton
        // Falls back to 1 when there is no positive preview amount.
        val body = EntryInput(
            type = "mileage", typeId = o.types.mileage.id, occurredOn = mileageDate(date),
            amount = mileagePreview(preview)?.amount?.takeIf { it > 0 } ?: 1L,
            justification = mileageJustification(justification).trim().ifBlank { null },
            source = "out_of_pocket", mileageMeta = mileageMetaJson(meta),
        )
        // The save runs in a coroutine, and busy and error are handed over so the save action can
        // update both.
        scope.launch { mileageSaveAction(x, reportId, entryId, body, meta, nav, snackbar, busy, error) }
    }
}


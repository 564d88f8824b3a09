package com.norvorix.feature.expenses.ui

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.norvorix.feature.expenses.ExpenseModule
import com.norvorix.feature.expenses.data.AllowanceOptions
import com.norvorix.feature.expenses.data.GeoPoint
import com.norvorix.feature.expenses.data.MileageComputed
import com.norvorix.feature.expenses.data.MileageMeta
import com.norvorix.feature.expenses.data.RouteResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun setDate(date: MutableState<String>, s: String) {
    date.value = s
}

private fun getDate(date: MutableState<String>) = date.value

private fun setVehicle(vehicle: MutableState<String?>, s: String?) {
    vehicle.value = s
}

private fun getVehicle(vehicle: MutableState<String?>) = vehicle.value

private fun setSource(source: MutableState<String>, s: String) {
    source.value = s
}

private fun getSource(source: MutableState<String>) = source.value

private fun setFrom(from: MutableState<String>, s: String) {
    from.value = s
}

private fun getFrom(from: MutableState<String>) = from.value

private fun setTo(to: MutableState<String>, s: String) {
    to.value = s
}

private fun getTo(to: MutableState<String>) = to.value

private fun setFromPt(fromPt: MutableState<Pair<Double, Double>?>, pair: Pair<Double, Double>?) {
    fromPt.value = pair
}

private fun getFromPt(fromPt: MutableState<Pair<Double, Double>?>) = fromPt.value

private fun setToPt(toPt: MutableState<Pair<Double, Double>?>, pair: Pair<Double, Double>?) {
    toPt.value = pair
}

private fun getToPt(toPt: MutableState<Pair<Double, Double>?>) = toPt.value

private fun setRoundTrip(roundTrip: MutableState<Boolean>, z: Boolean) {
    roundTrip.value = z
}

private fun getRoundTrip(roundTrip: MutableState<Boolean>) = roundTrip.value

private fun setStartHome(startHome: MutableState<Boolean>, z: Boolean) {
    startHome.value = z
}

private fun getStartHome(startHome: MutableState<Boolean>) = startHome.value

private fun setEndHome(endHome: MutableState<Boolean>, z: Boolean) {
    endHome.value = z
}

private fun getEndHome(endHome: MutableState<Boolean>) = endHome.value

private fun setManualKm(manualKm: MutableState<String>, s: String) {
    manualKm.value = s
}

private fun getManualKm(manualKm: MutableState<String>) = manualKm.value

private fun setManualReason(manualReason: MutableState<String>, s: String) {
    manualReason.value = s
}

private fun getManualReason(manualReason: MutableState<String>) = manualReason.value

private fun setTrip(trip: MutableState<String?>, s: String?) {
    trip.value = s
}

private fun getTrip(trip: MutableState<String?>) = trip.value

private fun setPurpose(purpose: MutableState<String>, s: String) {
    purpose.value = s
}

private fun getPurpose(purpose: MutableState<String>) = purpose.value

private fun setJustification(justification: MutableState<String>, s: String) {
    justification.value = s
}

private fun getJustification(justification: MutableState<String>) = justification.value

private fun setRoute(route: MutableState<RouteResult?>, result: RouteResult?) {
    route.value = result
}

private fun getRoute(route: MutableState<RouteResult?>) = route.value

private fun setPreview(preview: MutableState<MileageComputed?>, computed: MileageComputed?) {
    preview.value = computed
}

private fun getPreview(preview: MutableState<MileageComputed?>) = preview.value

private fun setPreviewError(previewError: MutableState<String?>, s: String?) {
    previewError.value = s
}

private fun getPreviewError(previewError: MutableState<String?>) = previewError.value

private fun setBusy(busy: MutableState<Boolean>, z: Boolean) {
    busy.value = z
}

private fun getBusy(busy: MutableState<Boolean>) = busy.value

private fun setError(error: MutableState<String?>, s: String?) {
    error.value = s
}

private fun getError(error: MutableState<String?>) = error.value

private fun setFilled(filled: MutableState<Boolean>, z: Boolean) {
    filled.value = z
}

private fun getFilled(filled: MutableState<Boolean>) = filled.value

private fun setPendingLocate(
    pendingLocate: MutableState<((String, Pair<Double, Double>?) -> Unit)?>,
    function: ((String, Pair<Double, Double>?) -> Unit)?
) {
    pendingLocate.value = function
}

private fun getPendingLocate(pendingLocate: MutableState<((String, Pair<Double, Double>?) -> Unit)?>) = pendingLocate.value

/**
 * Fetches a fix and resolves it to a readable name. The name lookup runs on Dispatchers.IO so it
 * stays off the caller's thread. If resolveName returns null, the label falls back to "Current
 * location".
 */
private fun doLocate(scope: CoroutineScope, x: ExpenseModule, snackbar: SnackbarHostState, context: Context, set: (String, Pair<Double, Double>?) -> Unit) {
    scope.launch {
        try {
            val fix = x.core.location.current()
            val name = withContext(Dispatchers.IO) {
                resolveName(context, fix)
            } ?: "Current location"
            set(name, fix.lat to fix.lng)
        } catch (t: Throwable) {
            snackbar.showSnackbar(t.message ?: "Could not get your location.")
        }
    }
}

/**
 * Runs the lookup straight away when location permission is already granted. Otherwise it parks
 * the callback and asks for permission.
 */
private fun locate(
    x: ExpenseModule,
    askLocation: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    context: Context,
    pendingLocate: MutableState<((String, Pair<Double, Double>?) -> Unit)?>,
    set: (String, Pair<Double, Double>?) -> Unit
) {
    if (x.core.location.hasPermission()) doLocate(scope, x, snackbar, context, set)
    else {
        // The callback is stored before the permission request launches, so the result handler can
        // still reach it once the dialog returns.
        setPendingLocate(pendingLocate, set)
        // Both fine and coarse location are requested together.
        askLocation.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }
}

/**
 * Builds the mileage metadata from the form state. Returns null until the form holds enough to
 * describe a trip.
 */
private fun meta(
    vehicle: MutableState<String?>,
    from: MutableState<String>,
    to: MutableState<String>,
    fromPt: MutableState<Pair<Double, Double>?>,
    toPt: MutableState<Pair<Double, Double>?>,
    roundTrip: MutableState<Boolean>,
    source: MutableState<String>,
    manualKm: MutableState<String>,
    manualReason: MutableState<String>,
    trip: MutableState<String?>,
    startHome: MutableState<Boolean>,
    endHome: MutableState<Boolean>,
    purpose: MutableState<String>
): MileageMeta? {
    // A vehicle is required; without one, nothing is built.
    val v = getVehicle(vehicle) ?: return null
    // Both endpoints must have a non-blank label. Coordinates may still be null when a label was
    // typed rather than located.
    if (getFrom(from).isBlank() || getTo(to).isBlank()) return null
    return MileageMeta(
        vehicleId = v,
        from = GeoPoint(getFrom(from).trim(), getFromPt(fromPt)?.first, getFromPt(fromPt)?.second),
        to = GeoPoint(getTo(to).trim(), getToPt(toPt)?.first, getToPt(toPt)?.second),
        roundTrip = getRoundTrip(roundTrip),
        source = getSource(source),
        manualKm = if (getSource(source) == "manual") getManualKm(manualKm).toDoubleOrNull() else null,
        manualReason = if (getSource(source) == "manual") getManualReason(manualReason).trim().ifBlank { null } else null,
        tripId = if (getSource(source) == "gps") getTrip(trip) else null,
        startAtHome = getStartHome(startHome),
        endAtHome = getEndHome(endHome),
        purpose = getPurpose(purpose).trim().ifBlank { null },
    )
}

/**
 * Selects a trip and pre-fills the route and date from it.
 */
private fun selectTrip(o: AllowanceOptions, trip: MutableState<String?>, from: MutableState<String>, to: MutableState<String>, date: MutableState<String>, id: String) {
    setTrip(trip, id)
    // If the id matches no trip in the options, only the selected id changes.
    o.trips.firstOrNull { it.id == id }?.let {
        // A missing label on the trip keeps whatever is already in the field.
        setFrom(from, it.fromLabel ?: getFrom(from))
        setTo(to, it.toLabel ?: getTo(to))
        // Keeps only the first ten characters of startedAt as the date.
        setDate(date, it.startedAt.take(10))
    }
}

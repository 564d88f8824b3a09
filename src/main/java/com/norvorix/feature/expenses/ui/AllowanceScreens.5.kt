package com.norvorix.feature.expenses.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import com.norvorix.core.push.Notifications
import com.norvorix.core.ui.common.AppCard
import com.norvorix.core.ui.common.BusyButton
import com.norvorix.core.ui.common.Callout
import com.norvorix.core.ui.common.Faint
import com.norvorix.core.ui.common.Tone
import com.norvorix.feature.expenses.ExpenseModule
import com.norvorix.feature.expenses.trips.RecordedTrip
import com.norvorix.feature.expenses.trips.TripPoint
import com.norvorix.feature.expenses.trips.TripRecorderService
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Trip screen state accessors.
private fun tripValue(trip: State<RecordedTrip?>): RecordedTrip? = trip.value

private fun rationaleValue(rationale: MutableState<Boolean>): Boolean = rationale.value

private fun setRationale(rationale: MutableState<Boolean>, value: Boolean) {
    rationale.value = value
}

private fun busyValue(busy: MutableState<Boolean>): Boolean = busy.value

private fun setBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

private fun nowValue(now: MutableLongState): Long = now.longValue

private fun setNow(now: MutableLongState, value: Long) {
    now.longValue = value
}

private fun granted(context: Context, p: String): Boolean =
    ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED

/** Opens a new trip for the current company and starts the foreground GPS recorder. */
private fun begin(scope: CoroutineScope, x: ExpenseModule, context: Context) {
    scope.launch {
        // The trip is opened before the recorder service starts.
        x.trips.start(System.currentTimeMillis(), x.core.settings.companyId)
        TripRecorderService.start(context)
    }
}

/** Once location is settled, asks for notifications (API 33+) if needed, else starts recording. */
private fun afterLocation(
    context: Context,
    askNotify: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    x: ExpenseModule,
) {
    // Below API 33 notifications need no runtime grant, so recording starts at once.
    if (Build.VERSION.SDK_INT >= 33 && !Notifications.canPost(context)) {
        askNotify.launch(Manifest.permission.POST_NOTIFICATIONS)
    } else {
        begin(scope, x, context)
    }
}

/** Result of the fine/coarse location request. */
private fun onFineResult(
    scope: CoroutineScope,
    context: Context,
    rationale: MutableState<Boolean>,
    askNotify: ManagedActivityResultLauncher<String, Boolean>,
    x: ExpenseModule,
    snackbar: SnackbarHostState,
    res: Map<String, Boolean>,
) {
    // Only a fine grant counts. A coarse-only grant is handled as a refusal.
    if (res[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
        // From API 29 background location is a separate grant. The rationale dialog is shown
        // before asking for it.
        if (Build.VERSION.SDK_INT >= 29 &&
            !granted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        ) {
            setRationale(rationale, true)
        } else {
            afterLocation(context, askNotify, scope, x)
        }
    } else {
        scope.launch { snackbar.showSnackbar("Location permission is needed to record a trip") }
    }
}

/** Start recording: fine location first, then the "Allow all the time" rationale, then notifications. */
private fun start(
    askFine: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context,
    rationale: MutableState<Boolean>,
    askNotify: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    x: ExpenseModule,
) {
    // Fine and coarse are asked for together, so the user can grant either.
    if (!granted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
        askFine.launch(arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ))
    } else if (Build.VERSION.SDK_INT >= 29 &&
        !granted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    ) {
        setRationale(rationale, true)
    } else {
        afterLocation(context, askNotify, scope, x)
    }
}

/** Claims the finished trip, labelling its start and end points. */
private fun claimTrip(
    scope: CoroutineScope,
    x: ExpenseModule,
    nav: NavHostController,
    snackbar: SnackbarHostState,
    busy: MutableState<Boolean>,
    trip: State<RecordedTrip?>,
    context: Context,
) {
    scope.launch {
        // With no finished trip, nothing runs and busy is never set.
        val finished = tripValue(trip) ?: return@launch
        setBusy(busy, true)
        runCatching {
            x.trips.claim(
                finished,
                label(context, finished.points.firstOrNull()),
                label(context, finished.points.lastOrNull()),
            )
        }.onSuccess { nav.popBackStack() }
            .onFailure { snackbar.showSnackbar(it.message ?: "Couldn't claim the trip") }
        // Busy is cleared after both success and failure.
        setBusy(busy, false)
    }
}

private fun discardTrip(scope: CoroutineScope, x: ExpenseModule) {
    scope.launch { x.trips.discard() }
}

@Composable
private fun RationaleConfirmButton(
    askBackground: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    askNotify: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    x: ExpenseModule,
    rationale: MutableState<Boolean>,
) {
    TextButton(onClick = {
        setRationale(rationale, false)
        if (Build.VERSION.SDK_INT >= 29) {
            // Background location is requested on its own, only after fine location is already
            // held.
            askBackground.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else {
            afterLocation(context, askNotify, scope, x)
        }
    }) { Text("Continue") }
}

@Composable
private fun RationaleDismissButton(
    context: Context,
    askNotify: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    x: ExpenseModule,
    rationale: MutableState<Boolean>,
) {
    // Declining background access still starts recording, just without that grant.
    TextButton(onClick = {
        setRationale(rationale, false)
        afterLocation(context, askNotify, scope, x)
    }) { Text("Not now") }
}

@Composable
private fun FinishedTrip(
    trip: RecordedTrip,
    busy: Boolean,
    onClaim: () -> Unit,
    onDiscard: () -> Unit,
) {
    AppCard {
        Text("Trip finished", style = MaterialTheme.typography.labelLarge)
        Text("%.1f km".format(trip.km), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.displaySmall)
        // A trip with no endedAt shows a duration of "0 min".
        Faint(dateTime(Instant.ofEpochMilli(trip.startedAt).toString()) + " · " + duration((trip.endedAt ?: trip.startedAt) - trip.startedAt) + " · " + trip.points.size + " GPS fixes")
    }
    // 0.1 km is the 100 m in the warning. This must match the enabled check on the claim button
    // below.
    if (trip.km < 0.1) {
        Callout("Too short to claim (less than 100 m measured).", Tone.Warning)
    }
    BusyButton(
        label = "Claim in a report",
        busy = busy,
        enabled = trip.km >= 0.1,
        onClick = { onClaim() },
    )
    OutlinedButton(onClick = onDiscard, modifier = Modifier.fillMaxWidth()) { Text("Discard") }
}

/** Elapsed duration as "37 min" / "2 h 4 min". */
private fun duration(ms: Long): String {
    // Integer division truncates to whole minutes, so 59,999 ms gives "0 min" and 7,440,000 ms
    // gives "2 h 4 min". A negative span shows as 0.
    val totalMin = (ms / 60_000L).coerceAtLeast(0)
    return if (totalMin >= 60) "${totalMin / 60} h ${totalMin % 60} min" else "$totalMin min"
}

/** A start/end label: the area name via reverse-geocode (best-effort), else a coordinate label. */
@Suppress("DEPRECATION")
private fun label(context: Context, p: TripPoint?): String? {
    if (p == null) return null
    val name = runCatching {
        if (Geocoder.isPresent()) {
            // Only the first match is read. A sub-locality wins over the street, and the city is
            // appended. distinct() drops the city when both names are equal, and a blank result
            // falls through to coordinates.
            Geocoder(context, Locale("en", "IN")).getFromLocation(p.lat, p.lng, 1)?.firstOrNull()?.let { a ->
                listOfNotNull(a.subLocality ?: a.thoroughfare, a.locality)
                    .distinct().joinToString(", ").ifBlank { null }
            }
        } else null
    }.getOrNull()
    // Locale.ROOT keeps the decimal separator a dot whatever the device locale. This fallback is
    // used when no geocoder exists, the lookup throws, or the address has no usable names.
    // Example: "12.97160, 77.59460".
    return name ?: "%.5f, %.5f".format(Locale.ROOT, p.lat, p.lng)
}

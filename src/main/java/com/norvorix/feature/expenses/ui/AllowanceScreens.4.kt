package com.norvorix.feature.expenses.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.norvorix.core.ui.common.AppCard
import com.norvorix.core.ui.common.Faint
import com.norvorix.core.ui.common.LocalSnackbar
import com.norvorix.feature.expenses.trips.TripRecorderService
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun TripScreen(nav: NavHostController) {
    val x = expenseModule()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current

    val trip by x.trips.value.collectAsState()
    var showRationale by remember { mutableStateOf(false) }
    // The claim step sets this through the setter passed to claimTrip, and FinishedTrip reads it.
    var claiming by remember { mutableStateOf(false) }

    // The live distance/time read-out updates once a second while a trip
    // records; the effect is keyed on `recording` so it only ticks then.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(trip.recording) {
        while (trip.recording) {
            now = System.currentTimeMillis()
            delay(1_000)
        }
    }

    val askNotify = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // Recording starts whether or not notifications were allowed.
        begin(scope, x, context)
    }
    // The background location result is ignored, so the flow goes on to notifications whether it
    // was granted or not.
    val askBackground = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        afterLocation(context, askNotify, scope, x)
    }
    // Either fine or coarse location counts as enough to continue; only denying both stops the
    // flow.
    val askFine = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        val ok = granted[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            granted[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        if (ok) {
            // Foreground location was granted; continue with the next step.
            afterLocation(context, askNotify, scope, x)
        } else {
            // showSnackbar suspends, so it runs in the composition's scope rather than inside the
            // result callback.
            scope.launch { snackbar.showSnackbar("Location permission is needed to record a trip.") }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The recording branch is checked first, so a trip that is both recording and existing
        // shows the live read-out, not the claim view.
        when {
            trip.recording -> {
                AppCard {
                    Text("Recording", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                    // String.format uses the default locale, so 12.345 shows as "12.3 km" or "12,3
                    // km" depending on the device.
                    Text(
                        String.format("%.1f km", trip.km),
                        style = MaterialTheme.typography.displayMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // now only advances while recording, so the elapsed time is meant for this
                    // branch alone.
                    Faint(
                        duration(now - trip.startedAt) + " · " + trip.points.size + " GPS fixes" +
                            if (trip.lowPower) " · battery saver: fewer fixes" else "",
                    )
                }
                Faint("Keep driving — the trip keeps recording with the screen off (see the notification). Stop it when you arrive.")
                // Remembering the lambda keeps a stable onClick across the once-a-second
                // recompositions.
                val stop = remember(context) { { TripRecorderService.stop(context) } }
                Button(
                    onClick = stop,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                ) { Text("Stop trip") }
            }

            trip.exists -> {
                // Keyed on trip so the claim lambda always captures the current trip; without it a
                // stale trip from an earlier composition would be claimed.
                val claim = remember(scope, trip, context, x, nav, snackbar) {
                    { claimTrip(scope, x, nav, snackbar, { claiming = it }, trip, context) }
                }
                val discard = remember(scope, x) { { discardTrip(scope, x) } }
                FinishedTrip(trip, claiming, claim, discard)
            }

            else -> {
                Icon(
                    Icons.Outlined.Route, null,
                    Modifier.size(56.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
                Text("Record a drive with GPS", style = MaterialTheme.typography.titleLarge)
                Faint("Start when you set off and stop when you arrive. The phone measures the distance (GPS noise is filtered out); you then claim it as mileage in a report. Location is used only while a trip is running.")
                // start may set showRationale through the setter lambda, which opens the dialog
                // below.
                val onStart = remember(context, askFine, askNotify, scope, x) {
                    { start(askFine, context, { showRationale = it }, askNotify, scope, x) }
                }
                Button(
                    onClick = onStart,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                ) { Text("Start a trip") }
            }
        }
    }

    // Explain background location before the system prompt appears.
    if (showRationale) {
        // Dismissing the dialog goes on without asking for background location, so recording can
        // still start.
        AlertDialog(
            onDismissRequest = {
                showRationale = false
                afterLocation(context, askNotify, scope, x)
            },
            confirmButton = {
                confirmRationale(askBackground, context, askNotify, scope, x) { showRationale = it }
            },
            dismissButton = {
                dismissRationale(context, askNotify, scope, x) { showRationale = it }
            },
            icon = { Icon(Icons.Outlined.Route, null) },
            title = { Text("Keep recording with the screen off?") },
            text = { Text("To measure the whole drive, the phone needs location while the trip is recording. You'll be asked next to allow it \"all the time\"; the fix follows the system choice — if yours is \"only while using the app\", recording still works but turning the screen off will cut the trip short.\nLocation is never collected outside a running trip.") },
        )
    }
}

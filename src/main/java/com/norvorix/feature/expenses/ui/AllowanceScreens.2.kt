package com.norvorix.feature.expenses.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.norvorix.core.Dates
import com.norvorix.core.data.remote.appJson
import com.norvorix.core.ui.common.LoadView
import com.norvorix.core.ui.common.todayIso
import com.norvorix.feature.expenses.data.MileageComputed
import com.norvorix.feature.expenses.data.MileageMeta
import com.norvorix.feature.expenses.data.RouteResult
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import java.util.Locale

/**
 * Mileage claim form: loads the allowance options and any existing entry, keeps the form
 * fields in state, shows a live amount preview and saves the entry from the footer bar.
 */
@Composable
fun MileageScreen(nav: NavHostController, reportId: String, entryId: String?, tripId: String?) {
    val x = expenseModule()
    val scope = rememberCoroutineScope()
    val snack = com.norvorix.core.ui.common.LocalSnackbar.current
    val optsState = rememberX("x-allowance-options") { it.repo.call { allowanceOptionsLoad() } }
    // Entries of a report whose id starts with "local:" are not fetched from the server, so
    // `existing` stays null for them.
    val existing = if (entryId != null && !reportId.startsWith("local:")) {
        rememberX("x-mileage-entry", entryId) { mod ->
            val report = mod.repo.call { reportDetailLoad(reportId) }
            // Null when the report has no entry with this id.
            report.entries.firstOrNull { it.id == entryId }
        }
    } else null

    val date = remember { mutableStateOf(todayIso()) }
    val vehicleId = remember { mutableStateOf<String?>(null) }
    // Opening the form from a trip starts it in GPS mode with that trip selected.
    val source = remember { mutableStateOf(if (tripId != null) "gps" else "route") }
    val from = remember { mutableStateOf("") }
    val to = remember { mutableStateOf("") }
    val fromPt = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    val toPt = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    val roundTrip = remember { mutableStateOf(false) }
    val startHome = remember { mutableStateOf(false) }
    val endHome = remember { mutableStateOf(false) }
    val manualKm = remember { mutableStateOf("") }
    val manualReason = remember { mutableStateOf("") }
    val gpsTripId = remember { mutableStateOf(tripId) }
    val purpose = remember { mutableStateOf("") }
    val justification = remember { mutableStateOf("") }
    val route = remember { mutableStateOf<RouteResult?>(null) }
    val preview = remember { mutableStateOf<MileageComputed?>(null) }
    val previewErr = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val seeded = remember { mutableStateOf(false) }
    val ctx = LocalContext.current
    // Holds the Locate callback while the permission dialog is open. It is cleared before use so
    // that a later grant cannot deliver it a second time.
    val pendingLocate = remember { mutableStateOf<((String, Pair<Double, Double>) -> Unit)?>(null) }
    val locationLauncher = rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions()
    ) { granted ->
        val deliver = pendingLocate.value
        pendingLocate.value = null
        // Either location permission is enough. If all are denied, the callback is dropped without
        // effect.
        if (deliver != null && granted.values.any { it }) doLocate(scope, x, snack, ctx, deliver)
    }

    val opts = optsState.data
    val existingData = existing?.data

    // The form fills in once only. `seeded` stops later changes to the options or entry from
    // overwriting what the user has typed.
    LaunchedEffect(opts, existingData) {
        if (opts == null || seeded.value) return@LaunchedEffect
        // When editing, seeding waits until the entry has loaded. Otherwise the form would start
        // from defaults and never re-seed.
        if (entryId != null && existing?.data == null) return@LaunchedEffect // wait for the entry
        // Uses the profile's default vehicle, else the first listed type. This stays null if there
        // are no vehicle types.
        vehicleId.value = opts.profile.defaultVehicleTypeId ?: opts.vehicleTypes.firstOrNull()?.id
        // Re-seed from the saved mileage meta when editing an existing entry.
        val m = (existingData?.meta?.get("mileage") as? JsonObject)?.let {
            // Meta that is missing or fails to decode leaves the form at its defaults, apart from
            // the vehicle.
            runCatching { appJson.decodeFromJsonElement<MileageMeta>(it) }.getOrNull()
        }
        if (m != null) {
            date.value = existingData?.date ?: date.value
            vehicleId.value = m.vehicleTypeId
            source.value = m.distanceSource
            from.value = m.from.label
            to.value = m.to.label
            // A point is restored only when both coordinates are present.
            fromPt.value = if (m.from.lat != null && m.from.lng != null) m.from.lat to m.from.lng else null
            toPt.value = if (m.to.lat != null && m.to.lng != null) m.to.lat to m.to.lng else null
            roundTrip.value = m.roundTrip
            startHome.value = m.startAtHome
            endHome.value = m.endAtHome
            manualKm.value = m.manualKm?.let { Dates.number(it) } ?: ""
            manualReason.value = m.manualReason ?: ""
            gpsTripId.value = m.gpsTripId
            purpose.value = m.purpose ?: ""
            justification.value = existingData?.justification ?: ""
        }
        // This runs after the meta is applied, so a known trip's labels and start date take
        // precedence. A missing label keeps the current text.
        gpsTripId.value?.let { tid ->
            opts.trips.firstOrNull { it.id == tid }?.let { t ->
                from.value = t.fromLabel ?: from.value
                to.value = t.toLabel ?: to.value
                // The first 10 characters of an ISO timestamp are its yyyy-MM-dd date.
                date.value = t.startedAt.take(10)
            }
        }
        seeded.value = true
    }

    // Live preview as the fields change.
    LaunchedEffect(
        listOf(
            vehicleId.value, source.value, from.value, to.value, roundTrip.value,
            startHome.value, endHome.value, manualKm.value, gpsTripId.value, date.value, route.value?.km
        )
    ) {
        val meta = buildMileageMeta(
            vehicleId = vehicleId.value, source = source.value,
            from = from.value, to = to.value, fromPt = fromPt.value, toPt = toPt.value,
            roundTrip = roundTrip.value, startHome = startHome.value, endHome = endHome.value,
            manualKm = manualKm.value, manualReason = manualReason.value, gpsTripId = gpsTripId.value,
            purpose = purpose.value
        ) ?: return@LaunchedEffect
        // Manual or GPS mode with no distance or trip chosen yet has nothing to price.
        if (source.value == "manual" && meta.manualKm == null) return@LaunchedEffect
        if (source.value == "gps" && meta.gpsTripId == null) return@LaunchedEffect
        // A newer edit within 500 ms cancels this run, so only the settled input reaches the
        // server.
        kotlinx.coroutines.delay(500) // debounce typing
        runCatching { x.repo.call { previewLoad(meta, date.value) } }
            .onSuccess { preview.value = it.mileage; previewErr.value = null }
            .onFailure { previewErr.value = if (isOffline(it)) "Offline: the amount is calculated when the entry is sent." else expenseMessage(it) }
    }

    // The effects above are already registered, so seeding and preview proceed once the options
    // arrive.
    val o = opts ?: run {
        LoadView(optsState) { }
        return
    }
    // A missing mileage expense type disables the form just as the setting does.
    if (o.types.mileage == null || !o.settings.mileage.enabled) {
        Column(Modifier.padding(16.dp)) {
            com.norvorix.core.ui.common.Callout("Mileage claims are not switched on for your company.", com.norvorix.core.ui.common.Tone.Warning)
        }
        return
    }
    Column(Modifier.fillMaxSize()) {
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).imePadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            com.norvorix.core.ui.common.DateField("Date", date.value, { date.value = it })

            Picker(
                "Vehicle",
                o.vehicleTypes.map { v -> v.id to (v.name + (v.ratePerKm?.let { " · ${rupees(it)}/km" } ?: "")) },
                vehicleId.value, { vehicleId.value = it }
            )
            val vObj = o.vehicleTypes.firstOrNull { it.id == vehicleId.value }
            if (vObj != null) {
                val caps = buildList {
                    vObj.dailyKmLimit?.let { add("${Dates.number(it)} km/day") }
                    vObj.monthlyKmLimit?.let { add("${Dates.number(it)} km/month (${Dates.number(vObj.kmThisMonth)} used)") }
                }
                if (caps.isNotEmpty()) com.norvorix.core.ui.common.Faint("Limits: " + caps.joinToString(" · "))
            }

            com.norvorix.core.ui.common.Segmented(
                listOf("route" to "Route", "manual" to "Manual km", "gps" to "GPS trip"),
                source.value, { source.value = it }
            )

            when (source.value) {
                "gps" -> {
                    // Claimed trips are hidden, except the one already selected. That keeps an
                    // edited entry's own trip in the list.
                    val avail = o.trips.filter { !it.claimed || it.id == gpsTripId.value }
                    if (avail.isEmpty()) {
                        com.norvorix.core.ui.common.Callout(
                            "No recorded trips yet. Record one with GPS trip, then come back.",
                            com.norvorix.core.ui.common.Tone.Info
                        ) {
                            TextButton(onClick = { nav.navigate("x/trip") }, contentPadding = PaddingValues(0.dp)) { Text("Open trips") }
                        }
                    } else {
                        Picker("Recorded trip", avail.map { t ->
                            t.id to (dateTime(t.startedAt) + " · " + Dates.number(t.distanceKm) + " km" +
                                (t.fromLabel?.let { " · $it" } ?: ""))
                        }, gpsTripId.value, { id ->
                            gpsTripId.value = id
                            // Picking a trip copies its labels and date, the same way seeding
                            // does.
                            o.trips.firstOrNull { it.id == id }?.let { t ->
                                from.value = t.fromLabel ?: from.value
                                to.value = t.toLabel ?: to.value
                                date.value = t.startedAt.take(10)
                            }
                        })
                    }
                }
                "manual" -> {
                    // Keeps digits and dots only, up to 7 characters. Parsing is left to
                    // buildMileageMeta.
                    OutlinedTextField(value = manualKm.value, onValueChange = { manualKm.value = it.filter { c -> c.isDigit() || c == '.' }.take(7) },
                        label = { Text("Distance (km)") }, singleLine = true,
                        keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Decimal),
                        modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(value = manualReason.value, onValueChange = { manualReason.value = it.take(500) },
                        label = { Text(if (o.settings.mileage.manualReasonRequired) "Why enter the distance by hand? (required)" else "Reason (optional)") },
                        modifier = Modifier.fillMaxWidth())
                }
            }

            // Typing replaces a located point and drops the computed route, because both would no
            // longer match the text.
            OutlinedTextField(value = from.value, onValueChange = { from.value = it.take(300); fromPt.value = null; route.value = null },
                label = { Text("From") }, placeholder = { Text("Place or address") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                trailingIcon = {
                    IconButton(onClick = {
                        doLocate(scope, x, snack, ctx) { label, pt -> from.value = label; fromPt.value = pt; route.value = null }
                    }) { Text("Locate") }
                },
                supportingText = fromPt.value?.let { pt ->
                    @Composable { Text(String.format(Locale.ROOT, "Current location (%.4f, %.4f)", pt.first, pt.second)) }
                })
            OutlinedTextField(value = to.value, onValueChange = { to.value = it.take(300); toPt.value = null; route.value = null },
                label = { Text("To") }, placeholder = { Text("Place or address") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                trailingIcon = {
                    IconButton(onClick = {
                        doLocate(scope, x, snack, ctx) { label, pt -> to.value = label; toPt.value = pt; route.value = null }
                    }) { Text("Locate") }
                },
                supportingText = toPt.value?.let { pt ->
                    @Composable { Text(String.format(Locale.ROOT, "Current location (%.4f, %.4f)", pt.first, pt.second)) }
                })

            Toggle("Round trip (there and back)", roundTrip.value, { roundTrip.value = it })
            if (o.settings.mileage.commuteDeduction) {
                Toggle("Started from home", startHome.value, { startHome.value = it })
                Toggle("Ended at home", endHome.value, { endHome.value = it })
                // One commute length is deducted per end at home. For example, with commuteKm 12
                // and both toggles on, 24 km is deducted.
                com.norvorix.core.ui.common.Faint("Home ↔ office (${Dates.number(o.profile.commuteKm)} km) is deducted for each end at home.")
            }

            if (source.value == "route") {
                // Calculate route from the typed endpoints.
                OutlinedButton(onClick = {
                    scope.launch {
                        // Route errors appear as a snackbar and do not touch the form error.
                        runCatching {
                            x.repo.call {
                                routeCompute(
                                    from.value, to.value,
                                    fromPt.value?.let { RouteCoord(it.first, it.second) },
                                    toPt.value?.let { RouteCoord(it.first, it.second) }
                                )
                            }
                        }
                            .onSuccess { route.value = it }
                            .onFailure { snack.showSnackbar(expenseMessage(it)) }
                    }
                }, enabled = from.value.isNotBlank() && to.value.isNotBlank()) {
                    Text("Calculate route")
                }
            }
            // The route summary also shows outside route mode if one was computed before
            // switching.
            route.value?.let { r ->
                com.norvorix.core.ui.common.Faint(
                    "Route: ${Dates.number(r.km)} km" +
                        (if (r.estimated) " (estimated — ${o.provider.label.ifBlank { "straight line × road factor" }})" else "")
                )
            }

            OutlinedTextField(value = purpose.value, onValueChange = { purpose.value = it.take(500) },
                label = { Text("Purpose") }, placeholder = { Text("Client visit, site inspection…") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = justification.value, onValueChange = { justification.value = it.take(1000) },
                label = { Text("Justification") }, modifier = Modifier.fillMaxWidth())

            // Live amount + route-vs-KM cross-check.
            preview.value?.let { p ->
                com.norvorix.core.ui.common.AppCard {
                    KeyValue("Distance", Dates.number(p.grossKm) + " km")
                    if (p.deductionKm > 0) KeyValue("Commute deduction", "−" + Dates.number(p.deductionKm) + " km")
                    KeyValue("Rate", rupees(p.ratePerKm) + " per km")
                    p.routeKm?.let { rk ->
                        if (source.value != "route") {
                            KeyValue("Route check", Dates.number(rk) + " km" + (if (p.estimated) " (estimated)" else ""))
                        }
                    }
                    TotalsBar("Amount", p.amount)
                }
            }
            previewErr.value?.let { com.norvorix.core.ui.common.Faint(it) }
            err.value?.let { com.norvorix.core.ui.common.Callout(it, com.norvorix.core.ui.common.Tone.Danger) }
        }

        // Sticky footer action bar.
        Surface(tonalElevation = 3.dp) {
            Row(Modifier.fillMaxWidth()) {
                // Validation runs synchronously before any save is launched, so invalid input
                // never reaches the repository.
                Button(enabled = !busy.value, onClick = {
                    val meta = buildMileageMeta(
                        vehicleId = vehicleId.value, source = source.value,
                        from = from.value, to = to.value, fromPt = fromPt.value, toPt = toPt.value,
                        roundTrip = roundTrip.value, startHome = startHome.value, endHome = endHome.value,
                        manualKm = manualKm.value, manualReason = manualReason.value, gpsTripId = gpsTripId.value,
                        purpose = purpose.value
                    )
                    if (meta == null) { err.value = "Add the vehicle, route and distance first."; return@Button }
                    if (meta.distanceSource == "manual" && o.settings.mileage.manualReasonRequired && meta.manualReason == null) {
                        err.value = "Enter a reason for a manually typed distance."
                        return@Button
                    }
                    scope.launch {
                        // `busy` disables the button, which prevents a double tap from saving
                        // twice.
                        busy.value = true; err.value = null
                        when (val r = x.repo.call {
                            saveMileageAndMaybeClaim(reportId, entryId, meta, date.value, justification.value, attachIds = emptyList())
                        }) {
                            is SaveResult.Saved, is SaveResult.SavedToOutbox -> { x.notifyLocalChange(); nav.popBackStack() }
                            is SaveResult.Failed -> err.value = r.message
                            is SaveResult.NeedsReauth -> err.value = "Your session ended. Please sign in again."
                        }
                        // Reached after failures. On success the screen has already been popped.
                        busy.value = false
                    }
                }) { Text(if (busy.value) "Working…" else if (entryId != null) "Save changes" else "Save") }
            }
        }
    } // end entry/footer column
}

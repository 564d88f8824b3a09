/*
 * Builds the allowance claim screens in Jetpack Compose: a mileage form, a GPS trip recorder and a
 * three-step per diem wizard. Each form keeps its fields in remembered snapshot state. Plain
 * helper functions take those state holders as arguments, so values are read at click or effect
 * time rather than captured at composition. Mileage and per diem entries are saved as an
 * EntryInput whose meta JSON is built under a "mileage" or "perDiem" key. Saving can fall back to
 * an offline queue. Trip recording walks a fixed permission chain before it opens a record and
 * starts the recorder service.
 */
package com.norvorix.feature.expenses.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import com.norvorix.core.Dates
import com.norvorix.core.data.remote.ApiException
import com.norvorix.core.data.remote.appJson
import com.norvorix.core.push.Notifications
import com.norvorix.core.ui.common.AppCard
import com.norvorix.core.ui.common.BusyButton
import com.norvorix.core.ui.common.Callout
import com.norvorix.core.ui.common.DateField
import com.norvorix.core.ui.common.Faint
import com.norvorix.core.ui.common.LoadView
import com.norvorix.core.ui.common.LocalSnackbar
import com.norvorix.core.ui.common.Segmented
import com.norvorix.core.ui.common.TimeField
import com.norvorix.core.ui.common.Tone
import com.norvorix.core.ui.common.act
import com.norvorix.core.ui.common.todayIso
import com.norvorix.feature.expenses.ExpenseModule
import com.norvorix.feature.expenses.data.AllowanceOptions
import com.norvorix.feature.expenses.data.EntryInput
import com.norvorix.feature.expenses.data.GeoPoint
import com.norvorix.feature.expenses.data.MileageComputed
import com.norvorix.feature.expenses.data.MileageMeta
import com.norvorix.feature.expenses.data.PerDiemComputed
import com.norvorix.feature.expenses.data.PerDiemDayInput
import com.norvorix.feature.expenses.data.PerDiemLeg
import com.norvorix.feature.expenses.data.PerDiemMeta
import com.norvorix.feature.expenses.data.RouteResult
import com.norvorix.feature.expenses.local.ExpenseOp
import com.norvorix.feature.expenses.trips.RecordedTrip
import com.norvorix.feature.expenses.trips.TripPoint
import com.norvorix.feature.expenses.trips.TripRecorderService
import java.time.Instant
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Nests the encoded mileage meta under the "mileage" key. MileageScreen reads it back from the
 * same key when it re-seeds an edited entry, so the two must stay in step.
 */
internal fun mileageMetaJson(m: MileageMeta): JsonObject = buildJsonObject {
    put("mileage", appJson.encodeToJsonElement(MileageMeta.serializer(), m))
}

/**
 * Nests the encoded per diem meta under the "perDiem" key of the entry's meta object, the per diem
 * counterpart of mileageMetaJson.
 */
internal fun perDiemMetaJson(m: PerDiemMeta): JsonObject = buildJsonObject {
    put("perDiem", appJson.encodeToJsonElement(PerDiemMeta.serializer(), m))
}

/** Save an allowance entry online, falling back to the offline queue. */
internal suspend fun saveAllowance(
    x: ExpenseModule, reportId: String, entryId: String?, body: EntryInput, label: String?,
): Boolean = try {
    // A report whose id carries the local prefix exists only on the device, so no server call is
    // tried. The network exception sends control straight to the catch branch, where a new entry
    // on such a report can be queued.
    if (reportId.startsWith(ExpenseOp.LOCAL)) throw ApiException.network()
    // With an entry id this edits that entry in place; without one it adds a new entry to the
    // report.
    if (entryId != null) x.repo.call { updateEntry(reportId, entryId, body) }
    else x.repo.call { addEntry(reportId, body) }
    // True means the server accepted the entry.
    true
} catch (t: Throwable) {
    // Only additions are queued, and only when isOffline accepts the failure. An edit that fails
    // offline, and every non-offline failure, is rethrown to the caller.
    if (isOffline(t) && entryId == null) {
        // The queued op gets a fresh random id, the "add_entry" kind, the current instant as text,
        // the current company id, the label (empty when null), the report id and the entry body.
        x.enqueue(ExpenseOp(UUID.randomUUID().toString(), "add_entry",
            Instant.now().toString(), x.core.settings.companyId, label.orEmpty(), reportId, entry = body))
        // False tells the caller the entry was queued on the device rather than saved online.
        false
    } else throw t
}

/**
 * Mileage claim form: loads the allowance options and any existing entry, keeps the form
 * fields in state, shows a live amount preview and saves the entry from the footer bar.
 */
@Composable
fun MileageScreen(nav: NavHostController, reportId: String, entryId: String?, tripId: String?) {
    // The module is used below for repository calls, location, trips and the offline queue.
    val x = expenseModule()
    val scope = rememberCoroutineScope()
    val snack = LocalSnackbar.current
    // Allowance options drive the whole form: vehicle types, recorded trips, company settings and
    // the commute profile. The form body is not shown until they load.
    val optsState = rememberX("x-allowance-options") { repo.call { loadOptions(this) } }
    // The existing entry is fetched only when editing an entry on a server report. The whole
    // report is loaded and searched for the entry, so a missing id surfaces as a 404-style error
    // through this state.
    val existing = if (entryId != null && !reportId.startsWith(ExpenseOp.LOCAL)) {
        rememberX("x-mileage-entry", entryId) {
            val report = repo.call { loadReportDetail(reportId) }
            // An error when the report has no entry with this id.
            report.entries.firstOrNull { it.id == entryId } ?: throw ApiException(404, "not_found", "Expense not found")
        }
    } else null

    val date = remember { mutableStateOf(todayIso()) }
    val vehicleId = remember { mutableStateOf<String?>(null) }
    // Opening the screen from a recorded trip starts in GPS mode; otherwise the distance comes
    // from a calculated route.
    val source = remember { mutableStateOf(if (tripId != null) "gps" else "route") }
    val from = remember { mutableStateOf("") }
    val to = remember { mutableStateOf("") }
    // Coordinates are set only by the Locate button or by seeding from saved meta. Typing in the
    // matching text field clears them.
    val fromPt = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    val toPt = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    val roundTrip = remember { mutableStateOf(false) }
    val startHome = remember { mutableStateOf(false) }
    val endHome = remember { mutableStateOf(false) }
    val manualKm = remember { mutableStateOf("") }
    val manualReason = remember { mutableStateOf("") }
    // Starts from the trip passed in, so the seeding effect and the GPS picker begin with that
    // trip selected.
    val gpsTripId = remember { mutableStateOf(tripId) }
    val purpose = remember { mutableStateOf("") }
    val justification = remember { mutableStateOf("") }
    // Last calculated route. It is cleared whenever either endpoint changes, so a stale distance
    // is never shown for new text.
    val route = remember { mutableStateOf<RouteResult?>(null) }
    // Server-computed amount for the current fields, filled by the debounced preview effect below.
    val preview = remember { mutableStateOf<MileageComputed?>(null) }
    val previewErr = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    // Guards the seeding effect so later option or entry updates never overwrite what the user has
    // typed.
    val seeded = remember { mutableStateOf(false) }
    val ctx = LocalContext.current
    // Holds the field setter while the location permission dialog is open. The launcher result can
    // then deliver the fix to the field that asked for it.
    val pendingLocate = remember { mutableStateOf<((String, Pair<Double, Double>?) -> Unit)?>(null) }
    // Result of the permission request started by locate.
    val locationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { granted ->
        val deliver = pendingLocate.value
        pendingLocate.value = null
        // The callback is cleared before use so a later result cannot reuse it. The fix is taken
        // if either fine or coarse location was granted; a denial drops the request silently.
        if (deliver != null && granted.values.any { it }) doLocate(scope, x, snack, ctx, deliver)
    }

    val opts = optsState.data
    val existingData = existing?.data

    // Runs once both inputs are ready and fills the form exactly once.
    LaunchedEffect(opts, existingData) {
        if (opts == null || seeded.value) return@LaunchedEffect
        // When editing, seeding waits until the entry itself has loaded, so defaults are not
        // applied and then marked as seeded too early.
        if (entryId != null && existing?.data == null) return@LaunchedEffect // wait for the entry
        // Default vehicle: the profile's default, else the first vehicle type, else none. Saved
        // meta below overrides it.
        vehicleId.value = opts.profile.defaultVehicleTypeId ?: opts.vehicleTypes.firstOrNull()?.id
        // Re-seed from the saved mileage meta when editing an existing entry.
        val m = (existingData?.meta?.get("mileage") as? JsonObject)?.let {
            runCatching { appJson.decodeFromJsonElement<MileageMeta>(it) }.getOrNull()
        }
        if (m != null) {
            date.value = existingData?.date ?: date.value
            vehicleId.value = m.vehicleTypeId
            source.value = m.distanceSource
            from.value = m.from.label
            to.value = m.to.label
            // A point is restored only when both latitude and longitude were saved. A half-filled
            // point becomes null.
            fromPt.value = if (m.from.lat != null && m.from.lng != null) m.from.lat to m.from.lng else null
            toPt.value = if (m.to.lat != null && m.to.lng != null) m.to.lat to m.to.lng else null
            roundTrip.value = m.roundTrip
            startHome.value = m.startAtHome
            endHome.value = m.endAtHome
            // The saved number is shown through Dates.number, so the text field holds the same
            // formatting the rest of the screen uses.
            manualKm.value = m.manualKm?.let { Dates.number(it) } ?: ""
            manualReason.value = m.manualReason ?: ""
            gpsTripId.value = m.gpsTripId
            purpose.value = m.purpose ?: ""
            justification.value = existingData?.justification ?: ""
        }
        // A selected trip wins over saved text. Its labels replace from and to when present, and
        // its start timestamp sets the date.
        gpsTripId.value?.let { tid ->
            opts.trips.firstOrNull { it.id == tid }?.let { t ->
                from.value = t.fromLabel ?: from.value
                to.value = t.toLabel ?: to.value
                // The first ten characters of an ISO timestamp are its yyyy-MM-dd date part.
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
        // The effect is keyed on a list, which compares by content, so it restarts only when one
        // of the listed values changes. Without a vehicle and two non-blank endpoints, meta is
        // null and no preview is requested.
        val meta = meta(vehicleId, from, to, fromPt, toPt, roundTrip, source, manualKm, manualReason, gpsTripId, startHome, endHome, purpose) ?: return@LaunchedEffect
        // Manual text that does not parse, for example "1.2.3", gives a null manualKm, so nothing
        // is sent until the number is valid.
        if (source.value == "manual" && meta.manualKm == null) return@LaunchedEffect
        if (source.value == "gps" && meta.gpsTripId == null) return@LaunchedEffect
        // Each key change cancels the running effect during this delay. Only a pause of half a
        // second in typing reaches the server.
        kotlinx.coroutines.delay(500) // debounce typing
        // On success the error line is cleared. On failure the old preview stays and a message is
        // shown, with an offline hint when isOffline matches.
        runCatching { x.repo.call { mileagePreview(this, meta, date) } }
            .onSuccess { preview.value = it.mileage; previewErr.value = null }
            .onFailure { previewErr.value = if (isOffline(it)) "Offline: the amount is calculated when the entry is sent." else expenseMessage(it) }
    }

    // Until the options load, only the loading view is composed and the rest of the screen returns
    // early.
    val o = opts ?: run {
        LoadView(optsState) { }
        return
    }
    // The form is blocked when the company has no mileage expense type or has mileage switched
    // off.
    if (o.types.mileage == null || !o.settings.mileage.enabled) {
        Column(Modifier.padding(16.dp)) {
            Callout("Mileage claims are not switched on for your company.", Tone.Warning)
        }
        return
    }
    Column(Modifier.fillMaxSize()) {
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).imePadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            DateField("Date", date.value, { date.value = it })

            // Each vehicle is offered as its id with a label. The label gets a per-km rate suffix
            // only when the vehicle has a rate.
            Picker(
                "Vehicle",
                o.vehicleTypes.map { v -> v.id to (v.name + (v.ratePerKm?.let { " · ${rupees(it)}/km" } ?: "")) },
                vehicleId.value, { vehicleId.value = it }
            )
            // The limits line appears only when the chosen vehicle has a daily or monthly cap. The
            // monthly cap also shows the kilometres already used this month.
            val vObj = o.vehicleTypes.firstOrNull { it.id == vehicleId.value }
            if (vObj != null) {
                val caps = buildList {
                    vObj.dailyKmLimit?.let { add("${Dates.number(it)} km/day") }
                    vObj.monthlyKmLimit?.let { add("${Dates.number(it)} km/month (${Dates.number(vObj.kmThisMonth)} used)") }
                }
                if (caps.isNotEmpty()) Faint("Limits: " + caps.joinToString(" · "))
            }

            Segmented(
                listOf("route" to "Route", "manual" to "Manual km", "gps" to "GPS trip"),
                source.value, { source.value = it }
            )

            when (source.value) {
                "gps" -> {
                    // Claimed trips are hidden, except the one already linked to this entry, so an
                    // edited entry still lists its own trip.
                    val avail = o.trips.filter { !it.claimed || it.id == gpsTripId.value }
                    if (avail.isEmpty()) {
                        // With no trips to pick, a link leads to the trip recorder instead of an
                        // empty picker.
                        Callout(
                            "No recorded trips yet. Record one with GPS trip, then come back.",
                            Tone.Info
                        ) {
                            TextButton(onClick = { nav.navigate(XRoutes.TRIP) }, contentPadding = PaddingValues(0.dp)) { Text("Open trips") }
                        }
                    } else {
                        // Each choice shows the trip's start time, distance and start label.
                        // Picking one also copies its labels and date into the form, the same way
                        // seeding does.
                        Picker("Recorded trip", avail.map { t ->
                            t.id to (dateTime(t.startedAt) + " · " + Dates.number(t.distanceKm) + " km" +
                                (t.fromLabel?.let { " · $it" } ?: ""))
                        }, gpsTripId.value, { id ->
                            gpsTripId.value = id
                            o.trips.firstOrNull { it.id == id }?.let { t ->
                                from.value = t.fromLabel ?: from.value
                                to.value = t.toLabel ?: to.value
                                date.value = t.startedAt.take(10)
                            }
                        })
                    }
                }
                "manual" -> {
                    // Only digits and dots are kept, up to seven characters; typing "12.5 km"
                    // leaves "12.5". Parsing happens later in meta.
                    OutlinedTextField(value = manualKm.value, onValueChange = { manualKm.value = it.filter { c -> c.isDigit() || c == '.' }.take(7) },
                        label = { Text("Distance (km)") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        modifier = Modifier.fillMaxWidth())
                    // The label marks the reason as required when the company setting demands it.
                    // The save button enforces the same rule.
                    OutlinedTextField(value = manualReason.value, onValueChange = { manualReason.value = it.take(500) },
                        label = { Text(if (o.settings.mileage.manualReasonRequired) "Why enter the distance by hand? (required)" else "Reason (optional)") },
                        modifier = Modifier.fillMaxWidth())
                }
            }

            // Editing the text drops the located point and any route, since both belong to the old
            // text. Locate fills label and point together and also clears the route. The
            // supporting line shows the point to four decimals with a dot separator.
            OutlinedTextField(value = from.value, onValueChange = { from.value = it.take(300); fromPt.value = null; route.value = null },
                label = { Text("From") }, placeholder = { Text("Place or address") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                trailingIcon = {
                    IconButton(onClick = {
                        locate(x, locationLauncher, scope, snack, ctx, pendingLocate) { label, pt -> from.value = label; fromPt.value = pt; route.value = null }
                    }) { Text("Locate") }
                },
                supportingText = fromPt.value?.let { pt ->
                    @Composable { Text(String.format(Locale.ROOT, "Current location (%.4f, %.4f)", pt.first, pt.second)) }
                })
            // Same behaviour as the From field, applied to the destination and its point.
            OutlinedTextField(value = to.value, onValueChange = { to.value = it.take(300); toPt.value = null; route.value = null },
                label = { Text("To") }, placeholder = { Text("Place or address") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                trailingIcon = {
                    IconButton(onClick = {
                        locate(x, locationLauncher, scope, snack, ctx, pendingLocate) { label, pt -> to.value = label; toPt.value = pt; route.value = null }
                    }) { Text("Locate") }
                },
                supportingText = toPt.value?.let { pt ->
                    @Composable { Text(String.format(Locale.ROOT, "Current location (%.4f, %.4f)", pt.first, pt.second)) }
                })

            Toggle("Round trip (there and back)", roundTrip.value, onChange = { roundTrip.value = it })
            // Home toggles appear only when the company deducts commute distance. The note shows
            // the profile's home-to-office kilometres deducted for each home end.
            if (o.settings.mileage.commuteDeduction) {
                Toggle("Started from home", startHome.value, onChange = { startHome.value = it })
                Toggle("Ended at home", endHome.value, onChange = { endHome.value = it })
                Faint("Home ↔ office (${Dates.number(o.profile.commuteKm)} km) is deducted for each end at home.")
            }

            // Route calculation is offered only in route mode and needs both endpoints typed.
            if (source.value == "route") {
                // Calculate route from the typed endpoints.
                // Route errors appear as a snackbar and do not touch the form error.
                OutlinedButton(onClick = {
                    mileageRouteClick(scope, snack, x, from, fromPt, to, toPt, roundTrip, route)
                }, enabled = from.value.isNotBlank() && to.value.isNotBlank()) {
                    Text("Calculate route")
                }
            }
            // The route line marks estimated distances. It names the provider label, or a
            // straight-line description when that label is blank.
            route.value?.let { r ->
                Faint(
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
                AppCard {
                    // Gross kilometres come from the preview. The commute line appears only when
                    // something was deducted.
                    KeyValue("Distance", Dates.number(p.grossKm) + " km")
                    if (p.deductionKm > 0) KeyValue("Commute deduction", "−" + Dates.number(p.deductionKm) + " km")
                    KeyValue("Rate", rupees(p.ratePerKm) + " per km")
                    // In manual or GPS mode, the route distance returned with the preview is shown
                    // as a cross-check against the claimed kilometres. In route mode it would only
                    // repeat the distance.
                    p.routeKm?.let { rk ->
                        if (source.value != "route") {
                            KeyValue("Route check", Dates.number(rk) + " km" + (if (p.estimated) " (estimated)" else ""))
                        }
                    }
                    TotalsBar("Amount", p.amount)
                }
            }
            // The preview error is shown faintly and the form error as a danger callout. They are
            // kept separate so a failed preview does not block saving.
            previewErr.value?.let { Faint(it) }
            err.value?.let { Callout(it, Tone.Danger) }
        }

        // Sticky footer action bar.
        Surface(tonalElevation = 3.dp) {
            Row(Modifier.fillMaxWidth()) {
                // Validation runs on tap, not as the button's enabled state. Only the busy flag
                // disables the button, so a tap always explains what is missing.
                Button(enabled = !busy.value, onClick = {
                    val meta = meta(vehicleId, from, to, fromPt, toPt, roundTrip, source, manualKm, manualReason, gpsTripId, startHome, endHome, purpose)
                    if (meta == null) { err.value = "Add the vehicle, route and distance first."; return@Button }
                    if (meta.distanceSource == "manual" && o.settings.mileage.manualReasonRequired && meta.manualReason == null) {
                        err.value = "Enter a reason for a manually typed distance."
                        return@Button
                    }
                    err.value = null
                    // Falls back to 1 when there is no positive preview amount.
                    val body = EntryInput(
                        kind = "mileage", expenseTypeId = o.types.mileage.id, date = date.value,
                        amount = preview.value?.amount?.takeIf { it > 0 } ?: 1L,
                        justification = justification.value.trim().ifBlank { null },
                        meta = mileageMetaJson(meta),
                    )
                    scope.launch { saveMileage(x, reportId, entryId, body, meta, nav, snack, busy, err) }
                }) { Text(if (busy.value) "Working…" else if (entryId != null) "Save changes" else "Save") }
            }
        }
    } // end entry/footer column
}

/**
 * Wraps the route lookup in the shared act helper, tied to the screen's snackbar.
 */
private fun mileageRouteClick(
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    x: ExpenseModule,
    from: MutableState<String>,
    fromPt: MutableState<Pair<Double, Double>?>,
    to: MutableState<String>,
    toPt: MutableState<Pair<Double, Double>?>,
    roundTrip: MutableState<Boolean>,
    route: MutableState<RouteResult?>,
) {
    scope.act(snackbar) { routeLookup(x, from, fromPt, to, toPt, roundTrip, route) }
}

/**
 * The whole row is the toggle target. The Checkbox has no handler of its own, so a tap anywhere
 * flips the value once and accessibility sees a single checkbox.
 */
@Composable
private fun Toggle(label: String, checked: Boolean, modifier: Modifier = Modifier.fillMaxWidth(), onChange: (Boolean) -> Unit) {
    Row(
        modifier.toggleable(value = checked, onValueChange = onChange, role = Role.Checkbox),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, onCheckedChange = null)
        Spacer(Modifier.width(8.dp))
        Text(label)
    }
}

/**
 * Shows one of three states: a live recording, a finished trip waiting to be claimed or discarded,
 * or the start screen. The start screen begins the permission chain: start, then fine location,
 * then the background rationale, then notifications, then begin.
 */
@Composable
fun TripScreen(nav: NavHostController) {
    val x = expenseModule()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current

    // The trip state comes from the module's trip flow. The State holder itself is handed to
    // claimTrip so the coroutine reads the latest trip rather than a captured copy.
    val tripState = x.trips.value.collectAsState(); val trip by tripState
    val showRationaleState = remember { mutableStateOf(false) }; var showRationale by showRationaleState
    // The claiming flag is passed as the busy holder to claimTrip. FinishedTrip reads it to show
    // progress on the claim button.
    val claimingState = remember { mutableStateOf(false) }; val claiming by claimingState

    // The live distance/time read-out updates once a second while a trip
    // records; the effect is keyed on `recording` so it only ticks then.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(trip.recording) {
        while (trip.recording) {
            now = System.currentTimeMillis()
            delay(1_000)
        }
    }

    // Last link of the chain: whatever the user answers, begin opens the trip and starts the
    // recorder.
    val askNotify = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // Recording starts whether or not notifications were allowed.
        begin(scope, x, context)
    }
    // The background answer is not checked. Either way the chain moves on to the notification
    // step.
    val askBackground = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        afterLocation(context, askNotify, scope, x)
    }
    // Fine or coarse is enough to go on. This path goes straight to afterLocation, so the
    // background rationale appears only when start finds fine location already granted.
    val askFine = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        val ok = granted[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            granted[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        if (ok) {
            // Foreground location was granted; continue with the next step.
            afterLocation(context, askNotify, scope, x)
        } else {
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
        // Recording is checked first, so a running trip never shows the finished card even though
        // it also exists.
        when {
            trip.recording -> {
                AppCard {
                    Text("Recording", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                    // Distance to one decimal place; 12.34 km shows as "12.3 km".
                    Text(
                        String.format("%.1f km", trip.km),
                        style = MaterialTheme.typography.displayMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Elapsed time uses the ticking now value, so it advances each second along
                    // with the fix count.
                    Faint(
                        duration(now - trip.startedAt) + " · " + trip.points.size + " GPS fixes" +
                            if (trip.lowPower) " · battery saver: fewer fixes" else "",
                    )
                }
                Faint("Keep driving — the trip keeps recording with the screen off (see the notification). Stop it when you arrive.")
                // Remembered per context so the button keeps the same stop lambda across the
                // frequent recompositions while recording.
                val stop = remember(context) { { TripRecorderService.stop(context) } }
                Button(
                    onClick = stop,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                ) { Text("Stop trip") }
            }

            trip.exists -> {
                // Keys include the trip, so the lambda is rebuilt when the trip changes. It still
                // reads the trip through tripState when it runs.
                val claim = remember(scope, trip, context, x, nav, snackbar) {
                    { claimTrip(scope, x, nav, snackbar, claimingState, tripState, context) }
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
                // Remembered with every launcher and dependency it calls, so a tap always uses the
                // current ones.
                val onStart = remember(context, askFine, askNotify, scope, x) {
                    { start(askFine, context, showRationaleState, askNotify, scope, x) }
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
        // Dismissing the dialog by tapping outside acts like Not now: recording still goes ahead
        // without the background permission.
        AlertDialog(
            onDismissRequest = {
                showRationale = false
                afterLocation(context, askNotify, scope, x)
            },
            confirmButton = {
                RationaleConfirmButton(askBackground, context, askNotify, scope, x, showRationaleState)
            },
            dismissButton = {
                RationaleDismissButton(context, askNotify, scope, x, showRationaleState)
            },
            icon = { Icon(Icons.Outlined.Route, null) },
            title = { Text("Keep recording with the screen off?") },
            text = { Text("To measure the whole drive, the phone needs location while the trip is recording. You'll be asked next to allow it \"all the time\"; the fix follows the system choice — if yours is \"only while using the app\", recording still works but turning the screen off will cut the trip short.\nLocation is never collected outside a running trip.") },
        )
    }
}

// Trip screen state accessors.
private fun tripValue(trip: State<RecordedTrip>): RecordedTrip = trip.value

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

/**
 * True only when the permission is already granted; this does not prompt the user.
 */
private fun granted(context: Context, p: String): Boolean =
    ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED

/** Opens a new trip for the current company and starts the foreground GPS recorder. */
private fun begin(scope: CoroutineScope, x: ExpenseModule, context: Context) {
    // The trip record is opened for the current company before the recorder service starts, so the
    // service has a trip to write fixes into.
    scope.launch {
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
    // Notification permission exists only on API 33 and up. Below that, or when posting is already
    // allowed, recording begins at once.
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
    if (res[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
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
    // Both fine and coarse are requested together. The askFine result accepts either one.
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
    trip: State<RecordedTrip>,
    context: Context,
) {
    // The trip is checked again inside the coroutine, so a trip discarded before the claim runs is
    // skipped.
    scope.launch {
        if (!tripValue(trip).exists) return@launch
        // submitTrip uploads the trip with its start and end labels, sets and clears busy, and
        // reports any failure.
        submitTrip(x, nav, snackbar, busy, trip, context)
    }
}

/**
 * Discards the recorded trip in a coroutine. The trip flow then drops the screen back to the start
 * state.
 */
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
    // The dialog is hidden before anything else happens. Below API 29 there is no background
    // permission to request, so the chain moves on to notifications.
    TextButton(onClick = {
        setRationale(rationale, false)
        if (Build.VERSION.SDK_INT >= 29) {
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
    // Declining skips the background request and still records, in foreground-only mode.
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
    // With no end time, the shown duration is zero minutes.
    AppCard {
        Text("Trip finished", style = MaterialTheme.typography.labelLarge)
        Text("%.1f km".format(trip.km), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.displaySmall)
        Faint(dateTime(Instant.ofEpochMilli(trip.startedAt).toString()) + " · " + duration((trip.endedAt ?: trip.startedAt) - trip.startedAt) + " · " + trip.points.size + " GPS fixes")
    }
    // The claim button is disabled below 0.1 km, i.e. 100 m. A 0.08 km trip shows this warning
    // with a disabled button.
    if (trip.km < 0.1) {
        Callout("Too short to claim (less than 100 m measured).", Tone.Warning)
    }
    BusyButton(
        text = "Claim in a report",
        busy = busy,
        enabled = trip.km >= 0.1,
        onClick = { onClaim() },
    )
    OutlinedButton(onClick = onDiscard, modifier = Modifier.fillMaxWidth()) { Text("Discard") }
}

/** Elapsed duration as "37 min" / "2 h 4 min". */
private fun duration(ms: Long): String {
    // Whole minutes, rounded down and never negative. 2,220,000 ms gives "37 min"; 7,440,000 ms
    // gives 124 minutes, shown as "2 h 4 min".
    val totalMin = (ms / 60_000L).coerceAtLeast(0)
    return if (totalMin >= 60) "${totalMin / 60} h ${totalMin % 60} min" else "$totalMin min"
}

/** A start/end label: the area name via reverse-geocode (best-effort), else a coordinate label. */
@Suppress("DEPRECATION")
internal fun label(context: Context, p: TripPoint?): String? {
    // A missing point has no label.
    if (p == null) return null
    // Any geocoder exception is swallowed here, so a failed lookup falls back to coordinates
    // instead of failing the claim.
    val name = runCatching {
        if (Geocoder.isPresent()) {
            // Uses the older synchronous lookup with one result and an en-IN locale. The label is
            // the neighbourhood, or else the street, plus the city. distinct drops a name repeated
            // in both, and an empty result becomes null.
            Geocoder(context, Locale("en", "IN")).getFromLocation(p.lat, p.lng, 1)?.firstOrNull()?.let { a ->
                listOfNotNull(a.subLocality ?: a.thoroughfare, a.locality)
                    .distinct().joinToString(", ").ifBlank { null }
            }
        } else null
    }.getOrNull()
    // The coordinate fallback uses Locale.ROOT so the decimal mark is always a dot; a point at
    // 1.5, 2.25 gives "1.50000, 2.25000".
    return name ?: "%.5f, %.5f".format(Locale.ROOT, p.lat, p.lng)
}

// ── Per diem claim ──────────────────────────────────────────────────────────

@Composable
fun PerDiemScreen(nav: NavHostController, reportId: String, entryId: String?) {
    // Three-step wizard: trip times and stays, then meals and excluded days, then a
    // server-computed review and save. All wizard state is remembered here and passed down as
    // holders.
    val x = expenseModule()
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current
    // Loads the allowance options for rates, settings and the per diem expense type.
    val opts = rememberX("x-allowance-options") { repo.call { loadAllowanceOptions() } }
    val stepState = remember { mutableIntStateOf(0) }; val step by stepState
    val startDateState = remember { mutableStateOf(todayIso()) }; var startDate by startDateState
    val startTimeState = remember { mutableStateOf("09:00") }; var startTime by startTimeState
    val endDateState = remember { mutableStateOf(todayIso()) }; var endDate by endDateState
    val endTimeState = remember { mutableStateOf("19:00") }; var endTime by endTimeState
    // Starts with one stay dated today with a blank city. Next is blocked until each stay has a
    // city or country.
    val legs = remember { mutableStateListOf(PerDiemLeg(todayIso(), "", null)) }
    // Only days the user touched are stored. Untouched days fall back to a default day input when
    // shown and when the meta is built.
    val days = remember { mutableStateMapOf<String, PerDiemDayInput>() }
    val claimLodgingState = remember { mutableStateOf(false) }; var claimLodging by claimLodgingState
    val purposeState = remember { mutableStateOf("") }; var purpose by purposeState
    val calcState = remember { mutableStateOf<PerDiemComputed?>(null) }; var calc by calcState
    val busyState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }; var error by errorState

    // Nothing below is composed until the options load or while per diem is switched off.
    val options = opts.data ?: run {
        LoadView(opts) { }
        return
    }
    if (options.types.perDiem == null || !options.settings.perDiem.enabled) {
        Column(Modifier.padding(16.dp)) {
            Callout("Per diem claims are not switched on for your company.", Tone.Warning)
        }
        return
    }

    // Every calendar day of the trip, capped at 120 days.
    val dates = remember(startDate, endDate) {
        val s = Dates.parse(startDate)
        val e = Dates.parse(endDate)
        if (s != null && e != null && e >= s) {
            generateSequence(s) { it.plusDays(1L) }
                .takeWhile { !it.isAfter(e) }
                .take(120)
                .map { it.toString() }
                .toList()
        } else {
            emptyList()
        }
    }

    Column(Modifier.fillMaxSize()) {
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).imePadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The step index, 0 to 2, picks the header name and the step body.
            Text(
                "Step ${step + 1} of 3 \u00b7 ${listOf("Trip", "Meals provided", "Review")[step]}",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge,
            )
            when (step) {
                0 -> {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        DateField("Left on", startDate, { v ->
                            startDate = v
                            // The first stay always begins on the departure date, so moving the
                            // start date moves it too.
                            if (legs.isNotEmpty()) legs[0] = legs[0].copy(date = v)
                        }, Modifier.weight(1f))
                        TimeField("at", startTime, { startTime = it }, Modifier.width(110.dp))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        DateField("Back on", endDate, { endDate = it }, Modifier.weight(1f), false, startDate)
                        TimeField("at", endTime, { endTime = it }, Modifier.width(110.dp))
                    }
                    Text("Where you stayed", style = MaterialTheme.typography.titleSmall)
                    // Each card replaces its stay with an edited copy. The list changes, the cards
                    // recompose and each edit is kept in the list.
                    legs.forEachIndexed { i, l ->
                        AppCard {
                            DateField("Arrived on", l.date, { legs[i] = l.copy(date = it) }, Modifier, false, startDate)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                OutlinedTextField(
                                    l.city ?: "",
                                    { legs[i] = l.copy(city = it) },
                                    Modifier.weight(1f),
                                    label = { Text("City") },
                                    singleLine = true,
                                )
                                OutlinedTextField(
                                    l.country ?: "",
                                    { legs[i] = l.copy(country = it) },
                                    Modifier.width(100.dp),
                                    label = { Text("Country") },
                                    placeholder = { Text("IN") },
                                    singleLine = true,
                                )
                            }
                            // Remove is offered only while more than one stay exists, so at least
                            // one stay always remains.
                            if (legs.size > 1) {
                                TextButton({ legs.removeAt(i) }) { Text("Remove") }
                            }
                        }
                    }
                    // A new stay defaults to the last trip date, or to the start date when the
                    // range is empty.
                    TextButton({ legs.add(PerDiemLeg(dates.lastOrNull() ?: startDate, "", null)) }) { Text("+ Add a stop") }
                    // Lists only tier-based rates, sorted by tier, as a hint. The line is hidden
                    // when there are none.
                    options.perDiemRates.filter { it.locationKind == "tier" }.takeIf { it.isNotEmpty() }?.let { rates ->
                        Faint(
                            "Full-day rates: " + rates.sortedBy { it.tier }
                                .joinToString(" \u00b7 ") { "tier ${it.tier} ${rupees(it.mieRate)}" }
                        )
                    }
                }
                1 -> {
                    Faint("Tick meals that were provided (deducted from the allowance) and days to leave out.")
                    // One card per trip date. Each card starts from the stored input or a fresh
                    // default for that day.
                    dates.forEach { d ->
                        val input = days[d] ?: PerDiemDayInput(d)
                        AppCard { perDiemDayContent(d, options, input, days) }
                    }
                    // Appears only when the company allows a lodging claim. The same setting
                    // controls each day's lodging toggle.
                    if (options.settings.perDiem.lodgingEnabled) {
                        Toggle("Claim lodging per diem (no hotel bill)", claimLodging) { claimLodging = it }
                    }
                }
                else -> {
                    OutlinedTextField(
                        purpose,
                        { purpose = it.take(500) },
                        Modifier.fillMaxWidth(),
                        label = { Text("Purpose") },
                    )
                    // Keyed on Unit, so the preview runs each time the review step enters
                    // composition. Going back and forward again recalculates with the edited
                    // fields.
                    LaunchedEffect(Unit) {
                        try {
                            // On success the stale error is cleared. On failure the previous
                            // calculation stays visible with an offline or server message.
                            calc = x.repo.call {
                                previewPerDiem(
                                    startDateState, legs, dates, startTimeState, endDateState, endTimeState,
                                    days, claimLodgingState, purposeState,
                                )
                            }.perDiem
                            error = null
                        } catch (t: Throwable) {
                            error = if (isOffline(t)) {
                                "Offline: the amount is calculated when the entry is sent."
                            } else {
                                expenseMessage(t)
                            }
                        }
                    }
                    // Each computed day shows its date, kind and location. A part-day percentage
                    // appears only below 100%, and excluded days show a dash instead of an amount.
                    calc?.calc?.let { c ->
                        c.days.forEach { d ->
                            KeyValue(
                                "${Dates.format(d.date)} \u00b7 ${dayKind(d.kind)} \u00b7 ${d.location}" +
                                    if (d.pct < 100.0) " (${Dates.number(d.pct)}%)" else "",
                                if (d.excluded) "\u2014" else rupees(d.amount),
                            )
                        }
                        if (c.deductions > 0L) {
                            KeyValue("Meals provided", "\u2212" + rupees(c.deductions))
                        }
                        // Days the server could not rate are listed as dates so the user can take
                        // them to finance.
                        if (c.missingRates.isNotEmpty()) {
                            Callout(
                                "No rate for " + c.missingRates.joinToString { Dates.format(it) } + " \u2014 ask finance.",
                                Tone.Danger,
                            )
                        }
                        TotalsBar("Per diem", c.total)
                    }
                }
            }
            // One error slot serves both the Next validation and the review preview.
            error?.let { Callout(it, Tone.Danger) }
        }
        Surface(tonalElevation = 3.dp) {
            // Meta is passed as a lambda, so it is built from current state only when Save is
            // tapped.
            perDiemButtonRow(
                dates, options, scope, x, reportId, entryId, nav, snackbar, stepState, legs,
                startDateState, startTimeState, endDateState, endTimeState, errorState, calcState, busyState,
            ) { perDiemMeta(legs, dates, startDateState, startTimeState, endDateState, endTimeState, days, claimLodgingState, purposeState) }
        }
    }
}

private fun readStep(step: MutableIntState) = step.intValue
private fun writeStep(step: MutableIntState, value: Int) { step.intValue = value }
private fun readStartDate(startDate: MutableState<String>) = startDate.value
private fun writeStartDate(startDate: MutableState<String>, value: String) { startDate.value = value }
private fun readStartTime(startTime: MutableState<String>) = startTime.value
private fun writeStartTime(startTime: MutableState<String>, value: String) { startTime.value = value }
private fun readEndDate(endDate: MutableState<String>) = endDate.value
private fun writeEndDate(endDate: MutableState<String>, value: String) { endDate.value = value }
private fun readEndTime(endTime: MutableState<String>) = endTime.value
private fun writeEndTime(endTime: MutableState<String>, value: String) { endTime.value = value }
private fun readClaimLodging(claimLodging: MutableState<Boolean>) = claimLodging.value
private fun writeClaimLodging(claimLodging: MutableState<Boolean>, value: Boolean) { claimLodging.value = value }
private fun readPurpose(purpose: MutableState<String>) = purpose.value
private fun writePurpose(purpose: MutableState<String>, value: String) { purpose.value = value }
private fun readCalc(calc: MutableState<PerDiemComputed?>) = calc.value
private fun writeCalc(calc: MutableState<PerDiemComputed?>, value: PerDiemComputed?) { calc.value = value }
private fun readBusy(busy: MutableState<Boolean>) = busy.value
private fun readError(error: MutableState<String?>) = error.value
private fun writeError(error: MutableState<String?>, value: String?) { error.value = value }

// Builds the trip metadata; blank cities, countries and purpose become null,
// and days without user input get a default entry.
internal fun perDiemMeta(
    legs: SnapshotStateList<PerDiemLeg>,
    dates: List<String>,
    startDate: MutableState<String>,
    startTime: MutableState<String>,
    endDate: MutableState<String>,
    endTime: MutableState<String>,
    dayMeals: SnapshotStateMap<String, PerDiemDayInput>,
    claimLodging: MutableState<Boolean>,
    purpose: MutableState<String>,
): PerDiemMeta {
    // Start and end are joined into local date-times such as "…T09:00", without a time zone.
    val start = "${readStartDate(startDate)}T${readStartTime(startTime)}"
    val end = "${readEndDate(endDate)}T${readEndTime(endTime)}"
    // Days are rebuilt from the current date list. Meals stored for dates no longer in range are
    // left out, and untouched days get a default input.
    return PerDiemMeta(
        start = start,
        end = end,
        legs = legs.map {
            // City and country are trimmed, country is upper-cased, and blank values become null.
            it.copy(
                city = it.city?.trim()?.takeIf(String::isNotBlank),
                country = it.country?.trim()?.uppercase()?.takeIf(String::isNotBlank),
            )
        },
        days = dates.map { dayMeals[it] ?: PerDiemDayInput(it) },
        claimLodging = readClaimLodging(claimLodging),
        purpose = readPurpose(purpose).trim().takeIf(String::isNotBlank),
    )
}

private fun onStartDateChanged(
    legs: SnapshotStateList<PerDiemLeg>,
    startDate: MutableState<String>,
    value: String,
) {
    writeStartDate(startDate, value)
    if (legs.isNotEmpty()) {
        legs[0] = legs[0].copy(date = value)
    }
}

private fun onLegDateChanged(
    legs: SnapshotStateList<PerDiemLeg>,
    index: Int,
    leg: PerDiemLeg,
    value: String,
) {
    legs[index] = leg.copy(date = value)
}

private fun onLegCityChanged(
    legs: SnapshotStateList<PerDiemLeg>,
    index: Int,
    leg: PerDiemLeg,
    value: String,
) {
    legs[index] = leg.copy(city = value.take(100))
}

private fun onLegCountryChanged(
    legs: SnapshotStateList<PerDiemLeg>,
    index: Int,
    leg: PerDiemLeg,
    value: String,
) {
    val country = value.uppercase().filter(Char::isLetter).take(2)
    legs[index] = leg.copy(country = country)
}

/*
 * Per-diem day card content: the day's title and its meal, lodging and personal-day
 * toggles, each of which writes its change back into the days map.
 */
@Composable
private fun ColumnScope.perDiemDayContent(
    day: String,
    options: AllowanceOptions,
    dayInput: PerDiemDayInput,
    days: SnapshotStateMap<String, PerDiemDayInput>,
) {
    // Each toggle writes a copy of this day's current input back into the map under the day key.
    // The map change recomposes the card, so toggles stack on earlier changes.
    Text(Dates.format(day), style = MaterialTheme.typography.titleSmall)
    Row {
        Toggle("Breakfast", dayInput.breakfast, Modifier.weight(1f)) {
            days[day] = dayInput.copy(breakfast = it)
        }
        Toggle("Lunch", dayInput.lunch, Modifier.weight(1f)) {
            days[day] = dayInput.copy(lunch = it)
        }
    }
    Row {
        Toggle("Dinner", dayInput.dinner, Modifier.weight(1f)) {
            days[day] = dayInput.copy(dinner = it)
        }
        Toggle("Personal day", dayInput.exclude, Modifier.weight(1f)) {
            days[day] = dayInput.copy(exclude = it)
        }
    }
    // Lodging can be marked per day only when the company enables lodging per diem.
    if (options.settings.perDiem.lodgingEnabled) {
        Toggle("Lodging provided", dayInput.lodgingProvided) {
            days[day] = dayInput.copy(lodgingProvided = it)
        }
    }
}

// Bottom bar of the per-diem wizard: back, next (with validation) and, on the last step, save.
@Composable
private fun perDiemButtonRow(
    dates: List<String>,
    options: AllowanceOptions,
    scope: CoroutineScope,
    x: ExpenseModule,
    reportId: String,
    entryId: String?,
    nav: NavHostController,
    snackbar: SnackbarHostState,
    stepState: MutableIntState,
    legs: SnapshotStateList<PerDiemLeg>,
    startDateState: MutableState<String>,
    startTimeState: MutableState<String>,
    endDateState: MutableState<String>,
    endTimeState: MutableState<String>,
    errorState: MutableState<String?>,
    calcState: MutableState<PerDiemComputed?>,
    busyState: MutableState<Boolean>,
    meta: () -> PerDiemMeta,
) {
    // Delegates read through to the caller's holders, so step, error and busy changes made here
    // are seen by the screen.
    var step by stepState
    val startDate by startDateState
    val startTime by startTimeState
    val endDate by endDateState
    val endTime by endTimeState
    var error by errorState
    val calc by calcState
    var busy by busyState
    Row(
        Modifier.fillMaxWidth().navigationBarsPadding().padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Back simply steps down. Fields keep their values, and the review recalculates on
        // re-entry.
        if (step > 0) {
            OutlinedButton(onClick = { step -= 1 }, modifier = Modifier.heightIn(min = 52.dp)) { Text("Back") }
        }
        // Steps 0 and 1 show Next; the last step shows the save button.
        if (step < 2) {
            Button(
                onClick = {
                    // ISO date + "T" + time strings compare in chronological order
                    error = when {
                        // An empty date list covers unparsable or reversed dates. Equal date and
                        // time strings are also refused, so a trip must have positive length;
                        // 09:00 to 19:00 on one day passes.
                        dates.isEmpty() || "${startDate}T$startTime" >= "${endDate}T$endTime" ->
                            "The trip ends before it starts."
                        // A stay passes if it has either a city or a country.
                        legs.any { it.city.isNullOrBlank() && it.country.isNullOrBlank() } ->
                            "Enter the city of each stay."
                        else -> null
                    }
                    if (error == null) step += 1
                },
                modifier = Modifier.weight(1f).heightIn(min = 52.dp),
            ) { Text("Next") }
        } else {
            BusyButton(
                "Save per diem" + (calc?.calc?.let { " " + rupees(it.total) } ?: ""),
                busy,
                modifier = Modifier.weight(1f),
            ) {
                // The entry is dated by the departure date and marked as paid out of pocket. A
                // missing per diem type yields an empty type id.
                val body = EntryInput(
                    kind = "per_diem",
                    expenseTypeId = options.types.perDiem?.id.orEmpty(),
                    date = startDate,
                    // the entry needs a positive amount even before the allowance is computed
                    amount = calc?.calc?.total?.takeIf { it > 0 } ?: 1L,
                    paymentType = "out_of_pocket",
                    meta = perDiemMetaJson(meta()),
                )
                // A null entryId means a new entry; otherwise the existing entry is replaced. The
                // screen is left only after the save succeeds.
                scope.launch { x.savePerDiem(reportId, entryId, body, nav, snackbar, busyState, startDateState, endDateState, errorState) }
            }
        }
    }
}

/**
 * Turns the server's day kind into display text. "arrival" reads as the return day, and any other
 * kind shows as a full day.
 */
private fun dayKind(k: String): String = when (k) { "departure" -> "departure"; "arrival" -> "return"; "single" -> "same day"; else -> "full day" }

private fun setDate(date: MutableState<String>, value: String) {
    date.value = value
}

private fun getDate(date: MutableState<String>) = date.value

private fun setVehicle(vehicle: MutableState<String?>, value: String?) {
    vehicle.value = value
}

private fun getVehicle(vehicle: MutableState<String?>) = vehicle.value

private fun setSource(source: MutableState<String>, value: String) {
    source.value = value
}

private fun getSource(source: MutableState<String>) = source.value

private fun setFrom(from: MutableState<String>, value: String) {
    from.value = value
}

private fun getFrom(from: MutableState<String>) = from.value

private fun setTo(to: MutableState<String>, value: String) {
    to.value = value
}

private fun getTo(to: MutableState<String>) = to.value

private fun setFromPt(fromPt: MutableState<Pair<Double, Double>?>, value: Pair<Double, Double>?) {
    fromPt.value = value
}

private fun getFromPt(fromPt: MutableState<Pair<Double, Double>?>) = fromPt.value

private fun setToPt(toPt: MutableState<Pair<Double, Double>?>, value: Pair<Double, Double>?) {
    toPt.value = value
}

private fun getToPt(toPt: MutableState<Pair<Double, Double>?>) = toPt.value

private fun setRoundTrip(roundTrip: MutableState<Boolean>, value: Boolean) {
    roundTrip.value = value
}

private fun getRoundTrip(roundTrip: MutableState<Boolean>) = roundTrip.value

private fun setStartHome(startHome: MutableState<Boolean>, value: Boolean) {
    startHome.value = value
}

private fun getStartHome(startHome: MutableState<Boolean>) = startHome.value

private fun setEndHome(endHome: MutableState<Boolean>, value: Boolean) {
    endHome.value = value
}

private fun getEndHome(endHome: MutableState<Boolean>) = endHome.value

private fun setManualKm(manualKm: MutableState<String>, value: String) {
    manualKm.value = value
}

private fun getManualKm(manualKm: MutableState<String>) = manualKm.value

private fun setManualReason(manualReason: MutableState<String>, value: String) {
    manualReason.value = value
}

private fun getManualReason(manualReason: MutableState<String>) = manualReason.value

private fun setTrip(trip: MutableState<String?>, value: String?) {
    trip.value = value
}

private fun getTrip(trip: MutableState<String?>) = trip.value

private fun setPurpose(purpose: MutableState<String>, value: String) {
    purpose.value = value
}

private fun getPurpose(purpose: MutableState<String>) = purpose.value

private fun setJustification(justification: MutableState<String>, value: String) {
    justification.value = value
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

private fun setPreviewError(previewError: MutableState<String?>, value: String?) {
    previewError.value = value
}

private fun getPreviewError(previewError: MutableState<String?>) = previewError.value

private fun getBusy(busy: MutableState<Boolean>) = busy.value

private fun setError(error: MutableState<String?>, value: String?) {
    error.value = value
}

private fun getError(error: MutableState<String?>) = error.value

private fun setFilled(filled: MutableState<Boolean>, value: Boolean) {
    filled.value = value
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
 * Runs the fix and naming in the screen scope. The place name is looked up on the IO dispatcher so
 * the geocoder does not block the main thread, and a null name falls back to "Current location".
 * Any failure shows its message, or a default text, as a snackbar.
 */
private fun doLocate(scope: CoroutineScope, x: ExpenseModule, snackbar: SnackbarHostState, context: Context, set: (String, Pair<Double, Double>?) -> Unit) {
    scope.launch {
        try {
            val fix = x.core.location.current()
            val name = withContext(Dispatchers.IO) {
                locateName(context, fix)
            } ?: "Current location"
            set(name, fix.lat to fix.lng)
        } catch (t: Throwable) {
            snackbar.showSnackbar(t.message ?: "Could not get your location.")
        }
    }
}

/**
 * With permission the fix is fetched at once. Otherwise the field setter is parked in
 * pendingLocate and both location permissions are requested; the launcher result in MileageScreen
 * later delivers the fix.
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
        setPendingLocate(pendingLocate, set)
        askLocation.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }
}

/**
 * Snapshot of the mileage fields, shared by the preview effect and the save button. Returns null
 * without a vehicle or with a blank endpoint.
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
    val v = getVehicle(vehicle) ?: return null
    if (getFrom(from).isBlank() || getTo(to).isBlank()) return null
    // Source-specific fields are kept only for their source: in route mode a typed manual distance
    // and a selected trip are both dropped. Labels are trimmed, and blank reason or purpose become
    // null.
    return MileageMeta(
        vehicleTypeId = v,
        from = GeoPoint(getFrom(from).trim(), getFromPt(fromPt)?.first, getFromPt(fromPt)?.second),
        to = GeoPoint(getTo(to).trim(), getToPt(toPt)?.first, getToPt(toPt)?.second),
        roundTrip = getRoundTrip(roundTrip),
        distanceSource = getSource(source),
        manualKm = if (getSource(source) == "manual") getManualKm(manualKm).toDoubleOrNull() else null,
        manualReason = if (getSource(source) == "manual") getManualReason(manualReason).trim().ifBlank { null } else null,
        gpsTripId = if (getSource(source) == "gps") getTrip(trip) else null,
        startAtHome = getStartHome(startHome),
        endAtHome = getEndHome(endHome),
        purpose = getPurpose(purpose).trim().ifBlank { null },
    )
}

private fun selectTrip(o: AllowanceOptions, trip: MutableState<String?>, from: MutableState<String>, to: MutableState<String>, date: MutableState<String>, id: String) {
    setTrip(trip, id)
    o.trips.firstOrNull { it.id == id }?.let {
        setFrom(from, it.fromLabel ?: getFrom(from))
        setTo(to, it.toLabel ?: getTo(to))
        setDate(date, it.startedAt.take(10))
    }
}

/*
 * Runs one attendance punch through a state machine held in `step`: an optional front-camera
 * selfie, an optional location fix, then a send that either posts to the API or queues the punch
 * on the phone. CheckInScreen owns the state the steps share (clientId, capturedAt, step, fix,
 * pendingSelfie) and passes it into the top-level send. send moves step to Sending and then to
 * Done, Queued or Failed. SelfieStep shows CameraCapture only once the CAMERA permission is held,
 * and CameraCapture hands bytes up through onCaptured only after the user accepts the compressed
 * shot. Locating has to finish, or be skipped, before send runs, and every retry reuses the same
 * clientId.
 */
package com.norvorix.finance.ui.checkin

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.norvorix.core.data.remote.ApiException
import com.norvorix.core.data.remote.PunchRequest
import com.norvorix.core.device.Connectivity
import com.norvorix.core.device.Fix
import com.norvorix.core.ui.common.Callout
import com.norvorix.core.ui.common.Faint
import com.norvorix.core.ui.common.StatusBadge
import com.norvorix.core.ui.common.Tone
import com.norvorix.finance.AppContainer
import com.norvorix.finance.core.SelfieCompressor
import com.norvorix.finance.device.SelfieEncoder
import com.norvorix.finance.data.local.QueuedPunch
import com.norvorix.finance.ui.common.container
import com.norvorix.finance.work.PunchUploadWorker
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The mobile check-in/out flow: front-camera selfie → location → send. Offline → queue
 * the punch and let the upload worker deliver it, tagged with the `clientCapturedAt`
 * the phone recorded.
 *
 * The outcome screen shows the three backend outcomes: approved, pending review,
 * rejected — with the server's reasons.
 */
@Composable
fun CheckInScreen(kind: String, mode: String, needSelfie: Boolean, needLocation: Boolean, onDone: () -> Unit) {
    // The container supplies the location, queue, session and settings objects that this screen
    // and send use.
    val c = container()
    val ctx = LocalContext.current
    // Coroutines started by locate and send run in this composition-bound scope, so they are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Stable across retries and recompositions; identifies this punch.
    val clientId = remember { UUID.randomUUID().toString() }
    // When the selfie was taken — reused for every retry.
    val capturedAt = remember { mutableStateOf(nowIso()) }

    // A flow with no selfie starts directly in Locating with no bytes; the LaunchedEffect below
    // then starts the location lookup.
    val step = remember { mutableStateOf<Step>(if (needSelfie) Step.Camera else Step.Locating(null)) }
    val fix = remember { mutableStateOf<Fix?>(null) }
    // The last selfie we captured, kept so a failure can retry just the location step.
    val pendingSelfie = remember { mutableStateOf<ByteArray?>(null) }
    // Holds the latest locate entry point so the permission callback can retry it.
    val locateRef = remember { mutableStateOf<(ByteArray?) -> Unit>({}) }

    // Used only in the privacy note shown during the camera and locating steps.
    val verb = if (kind == "in") "check in" else "check out"

    // After a location permission prompt, retry locating if any permission was granted.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        if (result.values.any { it }) locateRef.value(pendingSelfie.value)
    }

    // locate is rebuilt on every recomposition. It first stores the bytes in pendingSelfie, so a
    // later permission grant can resume with the same photo.
    val locate: (ByteArray?) -> Unit = { selfieBytes ->
        pendingSelfie.value = selfieBytes
        if (!needLocation) {
            // Without the location requirement, the punch goes straight to send with a null fix
            // and step never enters Locating.
            send(scope, step, clientId, kind, mode, c, ctx, capturedAt, selfieBytes, null)
        } else {
            // Entering Locating replaces any LocationFailed screen with the progress row while the
            // lookup runs.
            step.value = Step.Locating(selfieBytes)
            // An earlier attempt's fix must not show against a punch sent without location.
            fix.value = null
            // The permission check and the lookup run in one coroutine, so any exception either
            // throws ends in LocationFailed and keeps the selfie bytes for a retry.
            scope.launch {
                try {
                    if (!c.location.hasPermission()) {
                        // Without the permission nothing is sent or queued; the user is asked to allow it.
                        step.value = Step.LocationFailed(
                            selfieBytes,
                            "Allow location so the check-in can be matched to your office or approved home.",
                        )
                    } else {
                        // current() suspends until a fix is available; its result is kept in fix
                        // so the Done screen can show the accuracy.
                        val f = c.location.current()
                        fix.value = f
                        send(scope, step, clientId, kind, mode, c, ctx, capturedAt, selfieBytes, f)
                    }
                } catch (e: Exception) {
                    // A null exception message falls back to a generic text, so the warning
                    // callout always has something to show.
                    step.value = Step.LocationFailed(selfieBytes, e.message ?: "Could not get your location.")
                }
            }
        }
    }

    // The wrapper is remembered against the values that locate reads, so it is replaced when any
    // of them changes. The permission callback reads locateRef.value at call time instead of
    // capturing a lambda itself.
    locateRef.value = remember(needLocation, scope, clientId, kind, mode, c, ctx) {
        { selfieBytes: ByteArray? -> locate(selfieBytes) }
    }

    // The Unit key runs this once per entry into composition, so a selfie-free flow starts
    // locating as soon as the screen appears.
    LaunchedEffect(Unit) {
        if (!needSelfie) locate(null)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            (if (kind == "in") "Check in" else "Check out") + " · " + (if (mode == "wfh") "Work from home" else "Office"),
            style = MaterialTheme.typography.titleLarge,
        )
        // Each branch renders one state, set by locate, send or a button handler; a change to
        // step.value recomposes into the matching branch.
        when (val s = step.value) {
            // capturedAt is reset when the photo is accepted, not when the screen opens. Location
            // retries and a send without location then reuse that moment.
            Step.Camera -> SelfieStep { bytes ->
                capturedAt.value = nowIso()
                // The accepted bytes go through the same locate path a selfie-free flow uses, so
                // the permission and failure handling apply to both.
                locate(bytes)
            }

            is Step.Locating -> Progress("Getting your location…")

            is Step.LocationFailed -> {
                // Besides retrying, the punch can be sent without a location.
                Callout(s.message, Tone.Warning)
                // The permission is checked on each tap, because it may have been granted in
                // system settings since the failure.
                Button(
                    onClick = {
                        // Without the permission, ask for it again; otherwise retry locating.
                        if (!c.location.hasPermission()) {
                            // Both fine and coarse location are requested; the launcher callback
                            // retries if at least one of them is granted.
                            locationPermissionLauncher.launch(
                                arrayOf(
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                ),
                            )
                        } else {
                            // s.selfie carries the bytes from the failed attempt, so retrying does
                            // not reopen the camera.
                            locate(s.selfie)
                        }
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                ) {
                    // Permission denied → the retry is the prompt; label it accordingly.
                    Icon(Icons.Outlined.LocationOn, null)
                    Spacer(Modifier.width(8.dp))
                    // The label is re-evaluated on each recomposition of this branch, so it
                    // matches the current permission state.
                    Text(if (!c.location.hasPermission()) "Allow location" else "Try again")
                }
                // This sends the stored selfie with fix = null, skipping location entirely but
                // keeping the same clientId and capturedAt.
                OutlinedButton(
                    onClick = { send(scope, step, clientId, kind, mode, c, ctx, capturedAt, s.selfie, fix = null) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Submit without location (flagged for review)") }
            }

            Step.Sending -> Progress("Saving…")

            is Step.Done -> {
                // p is the object returned by the punch API call in send; its outcome, kind, time
                // and reasons drive everything below.
                val p = s.punch
                // Any outcome that is neither "approved" nor "rejected", including "pending", gets
                // the Warning tone.
                val tone = when (p.outcome) {
                    "approved" -> Tone.Success
                    "rejected" -> Tone.Danger
                    else -> Tone.Warning
                }
                // The heading text matches "approved" and "pending"; every other outcome string
                // falls to the "Not accepted" text.
                Callout(
                    when (p.outcome) {
                        "approved" -> (if (p.kind == "in") "Checked in" else "Checked out") + " at " + p.time + "."
                        "pending" -> "Recorded — your manager will review it:"
                        else -> "Not accepted:"
                    },
                    tone = tone,
                ) {
                    // Each server reason is listed as its own bullet line inside the callout; an
                    // empty list shows only the heading.
                    for (r in p.reasons) Text("• " + r)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Faint("Status  ")
                    // StatusBadge receives the raw outcome string from the server.
                    StatusBadge(p.outcome)
                }
                // fix is non-null only when a lookup in this session succeeded. Accuracy is
                // truncated to whole metres, so 12.9 shows as 12.
                fix.value?.let { Faint("Location accuracy ${it.accuracy.toInt()} m") }
                Button(onClick = onDone, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)) { Text("Done") }
            }

            is Step.Queued -> {
                // Queued is reached both when the phone reports being offline and when the API
                // call fails with a network error.
                Callout(
                    "You are offline. Your " + (if (s.kind == "in") "check-in" else "check-out") +
                        " is saved on this phone and waiting to send; it goes automatically when you are back online. It will be marked “recorded offline” for review if it arrives late.",
                    Tone.Warning,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Faint("Status  ")
                    StatusBadge("waiting")
                }
                Button(onClick = onDone, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)) { Text("OK") }
            }

            is Step.Failed -> {
                Callout(s.message, Tone.Danger)
                // A selfie flow goes back to the camera, and a new acceptance resets capturedAt;
                // other flows locate again. clientId stays the same in both cases.
                Button(
                    onClick = { if (needSelfie) step.value = Step.Camera else locate(null) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Try again") }
                // Cancel leaves through onDone without sending anything further.
                OutlinedButton(onClick = onDone, modifier = Modifier.fillMaxWidth()) { Text("Cancel") }
            }
        }
        // The note appears only before anything has been sent, during the camera and locating
        // states.
        if (step.value == Step.Camera || step.value is Step.Locating) {
            Faint("Your selfie and location are sent only to your employer's Tallyhouse account to verify this $verb.")
        }
    }
}

/**
 * Every route to the server goes through send: with or without location, and with or without a
 * selfie.
 */
private fun send(
    scope: CoroutineScope,
    step: MutableState<Step>,
    clientId: String,
    kind: String,
    mode: String,
    c: AppContainer,
    ctx: Context,
    capturedAt: MutableState<String>,
    selfie: ByteArray?,
    fix: Fix?,
) {
    // Sending is set before the coroutine starts, so the progress row replaces the current screen
    // right away.
    step.value = Step.Sending
    scope.launch {
        // Encode the selfie once; the same data URL is sent or queued.
        val dataUrl = selfie?.let { SelfieCompressor.toDataUrl(it) }
        // The queued record is built before the connectivity check, so a queued punch and a direct
        // request carry the same fields. Only the queued form also stores the companyId from
        // settings.
        val queued = QueuedPunch(
            clientId, kind, mode,
            fix?.lat, fix?.lng, fix?.accuracy,
            dataUrl, capturedAt.value, c.settings.companyId,
        )
        // When the phone reports being offline, no API call is attempted: the punch is stored, the
        // worker is scheduled, and the screen shows Queued.
        if (!Connectivity.isOnline(ctx)) {
            c.queue.enqueue(queued)
            PunchUploadWorker.schedule(ctx)
            step.value = Step.Queued(kind); return@launch
        }
        try {
            // The result of punch becomes the Done state; an ApiException goes to the catch below.
            val p = c.session.api {
                punch(PunchRequest(kind, mode, fix?.lat, fix?.lng, fix?.accuracy, dataUrl, clientId, capturedAt.value))
            }
            step.value = Step.Done(p)
        } catch (e: ApiException) {
            // A network failure after the connectivity check passed is treated like being offline.
            // Any other ApiException shows its message as Failed.
            if (e.isNetwork) {
                c.queue.enqueue(queued); PunchUploadWorker.schedule(ctx); step.value = Step.Queued(kind)
            } else step.value = Step.Failed(e.message)
        }
    }
}

/**
 * Spinner plus label, shared by the Locating and Sending states.
 */
@Composable
private fun Progress(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 24.dp)) {
        CircularProgressIndicator(modifier = Modifier.size(28.dp))
        Spacer(Modifier.width(16.dp))
        Text(text, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * The selfie step: CAMERA permission → front-camera preview → capture → preview
 * the result → use it / retake.
 * A flow that needs no selfie skips this composable entirely.
 */
@Composable
private fun SelfieStep(onCaptured: (ByteArray) -> Unit) {
    val ctx = LocalContext.current
    // The permission is read once, when this composable is first remembered; after that only the
    // launcher callback updates it.
    var granted by remember { mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) }
    // Whether the user has been asked already; after that a settings shortcut is offered.
    var askedBefore by rememberSaveableBool()
    // The callback records the result and marks that the user has now been asked.
    val request = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        granted = it
        askedBefore = true
    }
    // Without the permission, only the prompt UI is composed, and the early return keeps the
    // camera from being bound.
    if (!granted) {
        Callout("A selfie from the front camera is needed to check in. It is used only to verify your attendance.")
        Button(
            onClick = { request.launch(Manifest.permission.CAMERA) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
        ) { Text("Allow camera") }
        // The settings shortcut appears only after at least one request in this saved state.
        if (askedBefore) {
            // Once permanently denied, no dialog appears any more, so offer the app settings.
            Faint("If you denied it before, allow Camera for Tallyhouse in the phone's settings.")
            OutlinedButton(
                onClick = {
                    ctx.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", ctx.packageName, null),
                        ),
                    )
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Open settings") }
        }
        return
    }
    CameraCapture(onCaptured)
}

// A saveable Boolean flag, initially false.
@Composable
private fun rememberSaveableBool(): MutableState<Boolean> = rememberSaveable { mutableStateOf(false) }

/**
 * Captures one selfie with CameraX and shows the compressed result for the user to accept or
 * retake; only accepted bytes reach onCaptured.
 */
@Composable
private fun CameraCapture(onCaptured: (ByteArray) -> Unit) {
    val ctx = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Remembered so that the instance bound in the view factory is the same one takePicture uses.
    val capture = remember { ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build() }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Holds the compressed bytes waiting for the user's choice; while it is non-null, the preview
    // branch replaces the live camera.
    var compressed by remember { mutableStateOf<ByteArray?>(null) }

    // Copied to a local val so the null check smart-casts for the lambdas below.
    val previewBytes = compressed
    if (previewBytes != null) {
        // Show the captured photo before it is used.
        val img = remember(previewBytes) { BitmapFactory.decodeByteArray(previewBytes, 0, previewBytes.size)?.asImageBitmap() }
        img?.let {
            Image(
                it, contentDescription = "Your selfie",
                modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp).clip(RoundedCornerShape(16.dp)),
                contentScale = ContentScale.Fit,
            )
        }
        // Integer division, so 150000 bytes shows as 146 KB.
        Faint("Photo size ${previewBytes.size / 1024} KB")
        Button(onClick = { onCaptured(previewBytes) }, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)) { Text("Use this photo") }
        // Clearing compressed brings back the camera branch, whose view factory binds the camera
        // again.
        OutlinedButton(onClick = { compressed = null }, modifier = Modifier.fillMaxWidth()) { Text("Retake") }
        return
    }
    // The activity stays resumed when the photo replaces the preview, so the camera is released
    // here; the listener runs after the one that binds it.
    DisposableEffect(Unit) {
        // On dispose, a listener on the provider future unbinds all use cases; runCatching
        // swallows any failure while releasing.
        onDispose { ProcessCameraProvider.getInstance(ctx).let { f -> f.addListener({ runCatching { f.get().unbindAll() } }, ContextCompat.getMainExecutor(ctx)) } }
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(3f / 4f)
            .clip(RoundedCornerShape(16.dp))
            .semantics { contentDescription = "Front camera preview" },
        contentAlignment = Alignment.TopStart,
    ) {
        // The factory runs when the view is created, and binding happens asynchronously once the
        // provider future completes on the main executor.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                val view = PreviewView(context).apply { scaleType = PreviewView.ScaleType.FILL_CENTER }
                val future = ProcessCameraProvider.getInstance(context)
                future.addListener({
                    try {
                        val provider = future.get()
                        val preview = Preview.Builder().build().also { it.setSurfaceProvider(view.surfaceProvider) }
                        // Falls back to the back camera when the device reports no front camera.
                        val front = if (provider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
                        // Clears any earlier binding before binding preview and capture to this
                        // lifecycle owner.
                        provider.unbindAll()
                        provider.bindToLifecycle(lifecycle, front, preview, capture)
                    } catch (e: Exception) { error = "The camera could not be started." }
                }, ContextCompat.getMainExecutor(context))
                view
            },
        )
    }
    error?.let { Callout(it, Tone.Danger) }
    Button(
        onClick = {
            busy = true; error = null
            val out = File(ctx.cacheDir, "selfie-" + System.currentTimeMillis() + ".jpg")
            capture.takePicture(
                ImageCapture.OutputFileOptions.Builder(out).build(),
                ContextCompat.getMainExecutor(ctx),
                object : ImageCapture.OnImageSavedCallback {
                    // The callback runs on the main executor; compression moves into the
                    // composition scope, and the temporary file is deleted in finally whether or
                    // not it succeeds.
                    override fun onImageSaved(results: ImageCapture.OutputFileResults) {
                        scope.launch {
                            try {
                                // Setting compressed switches this composable to the preview
                                // branch on the next recomposition.
                                compressed = SelfieEncoder.compress(out)
                                busy = false
                            } catch (e: Exception) { error = "The photo could not be processed. Please retake."; busy = false }
                            finally { out.delete() }
                        }
                    }
                    // busy is reset here too, so the button is enabled again for another attempt.
                    override fun onError(exception: ImageCaptureException) { error = "The photo could not be taken. Please retake."; busy = false }
                },
            )
        },
        enabled = !busy,
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
    ) {
        Icon(Icons.Outlined.CameraAlt, null)
        Spacer(Modifier.width(8.dp))
        // While busy, the button is disabled and its label shows that work is in progress.
        Text(if (busy) "Compressing photo…" else "Take selfie")
    }
}

/**
 * Instant.toString gives an ISO-8601 UTC timestamp ending in Z. Truncating to milliseconds leaves
 * at most three fraction digits, and none when the milliseconds are zero.
 */
fun nowIso(): String = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()

package com.norvorix.core.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.norvorix.core.CoreContainer
import com.norvorix.core.CoreHost
import com.norvorix.core.Dates
import com.norvorix.core.data.remote.toApiException
import com.norvorix.core.ui.theme.LocalStatusColors
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The shared container, from the application. */
@Composable
fun coreContainer(): CoreContainer = (LocalContext.current.applicationContext as CoreHost).core

/** The snackbar host that [com.norvorix.core.ui.CoreRoot] provides to every screen. */
val LocalSnackbar = staticCompositionLocalOf<SnackbarHostState> { error("No snackbar host") }

/** A sentence for the user about any failure. */
fun userMessage(t: Throwable): String = t.toApiException().message

/** Today on the portal's calendar, as YYYY-MM-DD. */
fun todayIso(): String = Dates.today().toString()

/**
 * Runs [block] as a user action: [setBusy] around it, then the [done] message, or the failure's
 * message to [setError] and the snackbar. Cancellation passes through.
 */
fun CoroutineScope.act(
    snackbar: SnackbarHostState,
    done: String? = null,
    setBusy: (Boolean) -> Unit = {},
    setError: (String?) -> Unit = {},
    block: suspend () -> Unit,
): Job = launch {
    setBusy(true)
    val failure = try {
        block()
        null
    } catch (c: CancellationException) {
        throw c
    } catch (t: Throwable) {
        userMessage(t)
    } finally {
        setBusy(false)
    }
    if (failure != null) setError(failure)
    // The host outlives a form that the block closes, so the message is not cancelled with it.
    (failure ?: done)?.let { withContext(NonCancellable) { snackbar.showSnackbar(it) } }
}

/** A [LoadState] for [keys], loaded when first shown and again whenever a key changes. */
@Composable
fun <T : Any> rememberLoad(vararg keys: Any?, loader: suspend CoreContainer.() -> T): LoadState<T> {
    val c = coreContainer()
    val scope = rememberCoroutineScope()
    val state = remember(*keys) { LoadState(scope) { c.loader() } }
    LaunchedEffect(state) { state.reload() }
    return state
}

@Composable
fun Loading(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

/** Spinner until the first load, its error with Retry, else the data as a list. */
@Composable
fun <T : Any> LoadView(state: LoadState<T>, modifier: Modifier = Modifier, content: LazyListScope.(T) -> Unit) {
    val data = state.data
    val error = state.error
    when {
        data != null -> LazyColumn(
            modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) { content(data) }
        error != null -> Column(modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Callout(error, Tone.Danger)
            OutlinedButton(onClick = { state.reload() }, enabled = !state.loading) { Text("Retry") }
        }
        else -> Loading(modifier)
    }
}

@Composable
fun AppCard(modifier: Modifier = Modifier, onClick: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    val inner = @Composable { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp), content = content) }
    if (onClick != null) Card(onClick = onClick, modifier = modifier.fillMaxWidth()) { inner() }
    else Card(modifier.fillMaxWidth()) { inner() }
}

/** A full-width button that shows a spinner and [busyLabel] while [busy]. */
@Composable
fun BusyButton(
    text: String,
    busy: Boolean,
    modifier: Modifier = Modifier.fillMaxWidth(),
    enabled: Boolean = true,
    busyLabel: String? = null,
    onClick: () -> Unit,
) {
    Button(onClick = onClick, modifier = modifier.heightIn(min = 48.dp), enabled = enabled && !busy) {
        if (busy) {
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
        }
        Text(if (busy) busyLabel ?: text else text)
    }
}

/** A tinted box with a message, and optional content under it. */
@Composable
fun Callout(title: String, tone: Tone = Tone.Info, content: (@Composable ColumnScope.() -> Unit)? = null) {
    val s = LocalStatusColors.current
    val (bg, fg) = when (tone) {
        Tone.Info -> s.neutral to s.onNeutral
        Tone.Success -> s.success to s.onSuccess
        Tone.Warning -> s.warning to s.onWarning
        Tone.Danger -> s.danger to s.onDanger
    }
    Column(
        Modifier.fillMaxWidth().background(bg, RoundedCornerShape(12.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(title, color = fg, style = MaterialTheme.typography.bodyMedium)
        content?.invoke(this)
    }
}

/** A titled group, with an optional [action] on the title's right. */
@Composable
fun Section(title: String, action: (@Composable () -> Unit)? = null, content: @Composable ColumnScope.() -> Unit = {}) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            action?.invoke()
        }
        content()
    }
}

@Composable
fun Faint(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
fun Empty(text: String = "Nothing here yet.") {
    Text(
        text, Modifier.fillMaxWidth().padding(vertical = 24.dp), textAlign = TextAlign.Center,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
fun LabelValue(label: String, value: String?) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value.orEmpty(), textAlign = TextAlign.End)
    }
}

/** One choice out of [options] (value to label). */
@Composable
fun Segmented(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
        options.forEachIndexed { i, (value, label) ->
            SegmentedButton(
                selected = value == selected,
                onClick = { onSelect(value) },
                shape = SegmentedButtonDefaults.itemShape(i, options.size),
            ) { Text(label, maxLines = 1) }
        }
    }
}

/** A status word in a pill coloured by what it means. */
@Composable
fun StatusBadge(status: String) {
    val s = LocalStatusColors.current
    val (bg, fg) = when (status.lowercase()) {
        "approved", "paid", "done", "sent", "completed", "settled" -> s.success to s.onSuccess
        "pending", "waiting", "review", "submitted", "sending", "draft" -> s.warning to s.onWarning
        "rejected", "failed", "cancelled", "returned", "declined" -> s.danger to s.onDanger
        else -> s.neutral to s.onNeutral
    }
    StatusPill(status.replace('_', ' '), bg, fg)
}

/** A short word, capitalised, in a rounded [bg] pill. */
@Composable
fun StatusPill(text: String, bg: Color, fg: Color) {
    Text(
        text.replaceFirstChar { it.uppercase() },
        Modifier.background(bg, RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 2.dp),
        color = fg, style = MaterialTheme.typography.labelMedium,
    )
}

/** A read-only field that opens a picker when tapped. */
@Composable
private fun PickerField(label: String, shown: String, modifier: Modifier, enabled: Boolean, onOpen: () -> Unit) {
    Box(modifier) {
        OutlinedTextField(shown, {}, readOnly = true, enabled = enabled, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Box(Modifier.matchParentSize().clickable(enabled = enabled, onClick = onOpen))
    }
}

/** An HH:mm time with a time picker; an [optional] one can be cleared to "". */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimeField(label: String, value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier, optional: Boolean = false) {
    var open by remember { mutableStateOf(false) }
    PickerField(label, value, modifier, true) { open = true }
    if (open) {
        val t = runCatching { LocalTime.parse(value) }.getOrElse { LocalTime.of(9, 0) }
        val state = rememberTimePickerState(t.hour, t.minute, is24Hour = true)
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                TextButton({ onChange("%02d:%02d".format(state.hour, state.minute)); open = false }) { Text("OK") }
            },
            dismissButton = {
                if (optional) TextButton({ onChange(""); open = false }) { Text("Clear") }
                TextButton({ open = false }) { Text("Cancel") }
            },
            text = { TimePicker(state) },
        )
    }
}

/**
 * An ISO (YYYY-MM-DD) date shown day-first, with a date picker limited to [minIso]..[maxIso]; an
 * [optional] one can be cleared to "".
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DateField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    optional: Boolean = false,
    minIso: String? = null,
    maxIso: String? = null,
    enabled: Boolean = true,
) {
    var open by remember { mutableStateOf(false) }
    PickerField(label, Dates.format(value), modifier, enabled) { open = true }
    if (open) {
        fun millis(iso: String?) = Dates.parse(iso)?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli()
        val min = millis(minIso)
        val max = millis(maxIso)
        val state = rememberDatePickerState(
            initialSelectedDateMillis = millis(value),
            selectableDates = object : SelectableDates {
                override fun isSelectableDate(utcTimeMillis: Long) =
                    (min == null || utcTimeMillis >= min) && (max == null || utcTimeMillis <= max)
            },
        )
        DatePickerDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                TextButton({
                    state.selectedDateMillis?.let { onChange(LocalDate.ofInstant(Instant.ofEpochMilli(it), ZoneOffset.UTC).toString()) }
                    open = false
                }) { Text("OK") }
            },
            dismissButton = {
                if (optional) TextButton({ onChange(""); open = false }) { Text("Clear") }
                TextButton({ open = false }) { Text("Cancel") }
            },
        ) { DatePicker(state) }
    }
}

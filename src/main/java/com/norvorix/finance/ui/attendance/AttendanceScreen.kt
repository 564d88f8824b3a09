/*
 * Shows a month of attendance as a Monday-first calendar grid, a legend with per-status counts,
 * and a detail card for the tapped day that can hold a regularisation form. AttendanceScreen keeps
 * the shown month and the picked date as saveable strings, loads that month's days, and passes
 * them to Calendar, Legend and DayDetail. Cell colors, legend counts and the detail label all come
 * from dayState. A sent regularisation closes the form and calls back into the screen to reload
 * the month.
 */
package com.norvorix.finance.ui.attendance

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.norvorix.core.Dates
import com.norvorix.core.data.remote.MonthDay
import com.norvorix.core.ui.common.AppCard
import com.norvorix.core.ui.common.Callout
import com.norvorix.core.ui.common.Empty
import com.norvorix.core.ui.common.Faint
import com.norvorix.core.ui.common.LoadView
import com.norvorix.core.ui.common.LocalSnackbar
import com.norvorix.core.ui.common.Segmented
import com.norvorix.core.ui.common.Tone
import com.norvorix.core.ui.common.TimeField
import com.norvorix.core.ui.common.act
import com.norvorix.core.ui.common.rememberLoad
import com.norvorix.core.ui.common.todayIso
import com.norvorix.core.ui.theme.LocalStatusColors
import com.norvorix.finance.ui.common.container
import com.norvorix.finance.ui.home.PunchRow

import java.time.LocalDate
import java.time.YearMonth

/**
 * The checks run in priority order and the first match wins. A pending punch marks the day for
 * review even when credit is full, and any credit beats leave, so a day with credit 0.5 and an
 * approved leave is Half, not Leave. Leave is checked before future, so an approved leave on a
 * future day shows as Leave.
 */
internal fun dayState(d: MonthDay): DayState = when {
    d.punches.any { it.outcome == "pending" } -> DayState.Review
    d.credit >= 1.0 -> DayState.Present
    d.credit > 0.0 -> DayState.Half
    d.leave?.status == "approved" -> DayState.Leave
    d.weeklyOff -> DayState.Off
    d.future -> DayState.Future
    else -> DayState.Absent
}

@Composable
fun AttendanceScreen() {
    var month by rememberSaveable { mutableStateOf(YearMonth.from(Dates.today()).toString()) }
    // picked is a date string compared against MonthDay.date, or null when no day is selected.
    var picked by rememberSaveable { mutableStateOf<String?>(null) }
    val ym = YearMonth.parse(month)
    // The month string is passed both to rememberLoad, next to the "attendance" label, and to the
    // attendance call, tying the loaded days to the shown month.
    val data = rememberLoad("attendance", month) { session.api { attendance(month) } }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Changing month also clears picked, because a date from the old month would match no
            // day in the new list.
            IconButton(onClick = { month = ym.minusMonths(1).toString(); picked = null }) { Icon(Icons.Filled.ChevronLeft, "Previous month") }
            Text(Dates.monthTitle(ym), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
            IconButton(onClick = { month = ym.plusMonths(1).toString(); picked = null }) { Icon(Icons.Filled.ChevronRight, "Next month") }
        }
        LoadView(data) { m ->
            item { Calendar(m.days, picked) { picked = it } }
            item { Legend(m.days) }
            // The detail card appears only when the picked date is among the loaded days. Keying
            // the item by date gives each day its own list item.
            val day = m.days.firstOrNull { it.date == picked }
            // Reloading after a sent regularisation refreshes the day's state and its pending
            // flag.
            if (day != null) item(key = day.date) { DayDetail(day) { data.reload() } }
            if (picked == null) item {}
        }
    }
}

/**
 * Returns the cell background and its text color. Half reuses the success color at half alpha, and
 * Future has a transparent background, so only its number shows.
 */
@Composable
private fun colorsFor(s: DayState): Pair<Color, Color> {
    val st = LocalStatusColors.current
    val cs = MaterialTheme.colorScheme
    return when (s) {
        DayState.Present -> st.success to st.onSuccess
        DayState.Half -> st.success.copy(alpha = 0.5f) to st.onSuccess
        DayState.Review -> st.warning to st.onWarning
        DayState.Leave -> cs.primaryContainer to cs.onPrimaryContainer
        DayState.Absent -> st.danger to st.onDanger
        DayState.Off -> st.neutral to st.onNeutral
        DayState.Future -> Color.Transparent to cs.onSurfaceVariant
    }
}

@Composable
private fun Calendar(days: List<MonthDay>, picked: String?, onPick: (String) -> Unit) {
    // days must not be empty, because first() throws on an empty list. The first date must also be
    // ISO yyyy-MM-dd for LocalDate.parse to accept it.
    val first = LocalDate.parse(days.first().date)
    // Blank cells before the first day so weeks start on Monday.
    val pad = first.dayOfWeek.value - 1
    // Example: a month that starts on a Wednesday has dayOfWeek value 3, so two null cells lead
    // the list.
    val cells = List(pad) { null } + days
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row {
            listOf("Mo", "Tu", "We", "Th", "Fr", "Sa", "Su").forEach {
                Text(it, Modifier.weight(1f), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
            }
        }
        // chunked(7) leaves the last week short, and getOrNull returns null past its end, so the
        // rest of that row is filled with spacers. Example: 31 days plus 2 pads give 33 cells in
        // five rows, and the last row has 5 days and 2 spacers.
        cells.chunked(7).forEach { week ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (i in 0 until 7) {
                    val day = week.getOrNull(i)
                    if (day == null) {
                        Spacer(Modifier.weight(1f).aspectRatio(1f))
                    } else {
                        val state = dayState(day)
                        val (bg, fg) = colorsFor(state)
                        val isPicked = picked == day.date
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .aspectRatio(1f)
                                .clip(RoundedCornerShape(8.dp))
                                .background(bg)
                                .then(if (isPicked) Modifier.border(2.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(8.dp)) else Modifier)
                                .clickable(role = Role.Button) { onPick(day.date) }
                                .semantics {
                                    // The status label is added only when it is non-empty;
                                    // otherwise a screen reader hears just the date.
                                    contentDescription = Dates.format(day.date) + (if (state.label.isNotEmpty()) ", ${state.label}" else "")
                                    selected = isPicked
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            // Takes the day part of the ISO date and drops a leading zero, so a
                            // date ending in "-05" shows "5". Today's cell is drawn in bold.
                            Text(day.date.takeLast(2).trimStart('0'), color = fg, fontWeight = if (day.date == todayIso()) FontWeight.Bold else FontWeight.Normal)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun Legend(days: List<MonthDay>) {
    // Every day is counted by its state, but only five states are listed below, so Off and Future
    // days are counted and not shown. A listed state with no days shows 0.
    val counts = days.groupingBy { dayState(it) }.eachCount()
    FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Merging descendants makes a screen reader read each swatch and its label as one item.
        listOf(DayState.Present to "Present", DayState.Half to "Half", DayState.Leave to "Leave", DayState.Review to "Review", DayState.Absent to "Absent").forEach { (s, label) ->
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.semantics(mergeDescendants = true) {}) {
                Box(Modifier.size(14.dp).clip(RoundedCornerShape(4.dp)).background(colorsFor(s).first))
                Spacer(Modifier.width(6.dp))
                Faint("$label ${counts[s] ?: 0}")
            }
        }
    }
}

@Composable
private fun DayDetail(d: MonthDay, onChanged: () -> Unit) {
    // open is keyed by date, so picking another day starts with the form closed.
    var open by rememberSaveable(d.date) { mutableStateOf(false) }
    val s = dayState(d)
    AppCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(Dates.format(d.date), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            Faint(s.label)
        }
        if (d.punches.isEmpty()) Empty("No punches.") else d.punches.forEach { PunchRow(it) }
        d.leave?.let { leave -> Faint("Leave ${leave.code}${if (leave.halfDay) " (half day)" else ""}: ${leave.status}") }
        d.wfh?.let { wfh -> Faint("WFH: $wfh") }
        when {
            // The branch order matters. A pending regularisation replaces the form, future days
            // get no action, and only then does open choose between the form and the button.
            d.regularisation == "pending" -> Callout("A regularisation for this day is waiting for approval.", Tone.Warning)
            d.future -> {}
            // The form reports whether a request was sent. It closes either way, but only a sent
            // request triggers onChanged.
            open -> Regularise(d.date) { sent -> open = false; if (sent) onChanged() }
            else -> OutlinedButton(onClick = { open = true }) { Text("Request regularisation") }
        }
    }
}

@Composable
private fun Regularise(date: String, onDone: (Boolean) -> Unit) {
    val c = container()
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current
    // The MutableState holders are kept as values, not only as delegates, because they are passed
    // whole to saveRegularisation below. The defaults start the form at 09:30 to 18:30, worked
    // from the office.
    val inTimeState = rememberSaveable { mutableStateOf("09:30") }; var inTime by inTimeState
    val outTimeState = rememberSaveable { mutableStateOf("18:30") }; var outTime by outTimeState
    val modeState = rememberSaveable { mutableStateOf("office") }; var mode by modeState
    val reasonState = rememberSaveable { mutableStateOf("") }; var reason by reasonState
    // busy uses remember rather than rememberSaveable, so it starts as false again whenever the
    // saved state is restored.
    var busy by remember { mutableStateOf(false) }
    // Accepts 24-hour HH:mm with two-digit hours: "09:30" and "23:59" pass, while "9:30" and
    // "24:00" fail.
    fun valid(t: String) = t.matches(Regex("^([01]\\d|2[0-3]):[0-5]\\d$"))
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            TimeField("In", inTime, { inTime = it }, Modifier.weight(1f))
            TimeField("Out", outTime, { outTime = it }, Modifier.weight(1f), optional = true)
        }
        Text("Worked from", style = MaterialTheme.typography.labelLarge)
        Segmented(listOf("office" to "Office", "wfh" to "Home"), mode, { mode = it })
        // Text past 500 characters is cut off by take(500) as it is typed.
        OutlinedTextField(reason, { reason = it.take(500) }, label = { Text("Reason") }, supportingText = { Text("At least 3 characters.") }, modifier = Modifier.fillMaxWidth(), singleLine = false, minLines = 2)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Submit needs a valid In time, an Out time that is either blank or valid, a reason of
            // at least 3 characters after trimming, and no request in flight.
            val enabled = !busy && valid(inTime) && (outTime.isBlank() || valid(outTime)) && reason.trim().length >= 3
            Button(onClick = {
                scope.act(snackbar, "Regularisation requested", { busy = it }) {
                    // A blank Out time is sent as null, and the reason is sent trimmed. onDone runs
                    // only after the request returns, so the form stays open if the call throws.
                    c.saveRegularisation(onDone, date, inTimeState, outTimeState, modeState, reasonState)
                }
            }, enabled = enabled) { Text(if (busy) "Submitting…" else "Submit") }
            // Cancel reports false, so DayDetail closes the form without reloading.
            TextButton(onClick = { onDone(false) }) { Text("Cancel") }
        }
    }
}

/*
 * Turns a trip's detail into rows of a lazy list. tripBody extends LazyListScope, so it is called
 * from inside a lazy list's content block. It adds a header item, then for each section a Section
 * title item followed by one item per entry built with Info. Each itinerary day is a single item
 * holding its date line, an optional place line and one bullet line per stop.
 */
package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.norvorix.core.ui.common.LoadView
import com.norvorix.core.ui.common.LocalSnackbar
import com.norvorix.feature.expenses.data.TripDetail

/**
 * Sections keep a fixed order. The itinerary section always appears; the other sections are added
 * only when they have entries.
 */
private fun LazyListScope.tripBody(d: TripDetail) {
    // The header's detail line joins status, destination and the start → end dates with middle
    // dots.
    val r = d.request
    item { Info(r.title, "${r.status}  ·  ${r.destination}  ·  ${r.startDate} → ${r.endDate}") }
    item { Section("Itinerary") }
    // The placeholder is needed because items over an empty list adds nothing, which would leave
    // the Itinerary title with no rows under it.
    if (d.itinerary.isEmpty()) item { Info(null, "No days in the itinerary") }
    items(d.itinerary) { day ->
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
            Text("Day ${day.dayNumber}  ·  ${day.date}", fontWeight = FontWeight.SemiBold)
            // Skipped only when both fields are blank. If one is blank, the other still prints
            // with the padding spaces.
            if (day.destination.isNotBlank() || day.city.isNotBlank())
                Text("${day.destination}  ${day.city}", Modifier.alpha(0.65f))
            // Stops print in list order, each as time, title and type, and they stay inside the
            // day's item rather than becoming list items of their own.
            day.stops.forEach { stop ->
                Text("• ${stop.time}  ${stop.title}  ·  ${stop.type}", Modifier.alpha(0.8f))
            }
        }
    }
    if (d.tickets.isNotEmpty()) {
        item { Section("Tickets") }
        items(d.tickets) { t -> Info(t.label, "${t.provider}  ·  ${t.bookingRef}  ·  ${t.status}") }
    }
    if (d.hotels.isNotEmpty()) {
        item { Section("Hotels") }
        items(d.hotels) { h -> Info(h.name, "${h.status}  ·  ${h.checkIn} → ${h.checkOut}") }
    }
    if (d.estimates.isNotEmpty()) {
        item { Section("Budget estimates") }
        // Amounts get a rupee prefix and are otherwise shown unformatted.
        items(d.estimates) { e -> Info(e.category, "₹${e.amount}") }
    }
    if (d.advances.isNotEmpty()) {
        item { Section("Advances") }
        // Here the amount is the label and status and mode form the detail line, the reverse of
        // the estimates rows where the category is the label.
        items(d.advances) { a -> Info("₹${a.amount}", "${a.status}  ·  ${a.mode}") }
    }
}

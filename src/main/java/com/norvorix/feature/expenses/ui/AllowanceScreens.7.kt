package com.norvorix.feature.expenses.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.norvorix.feature.expenses.data.PerDiemComputed
import com.norvorix.feature.expenses.data.PerDiemDayInput
import com.norvorix.feature.expenses.data.PerDiemLeg
import com.norvorix.feature.expenses.data.PerDiemMeta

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
private fun writeBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
private fun readError(error: MutableState<String?>) = error.value
private fun writeError(error: MutableState<String?>, value: String?) { error.value = value }

// Builds the trip metadata; blank cities, countries and purpose become null,
// and days without user input get a default entry.
private fun perDiemMeta(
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
    // Joins the date and time with "T". An empty time still leaves the trailing "T".
    val start = "${readStartDate(startDate)}T${readStartTime(startTime)}"
    val end = "${readEndDate(endDate)}T${readEndTime(endTime)}"
    return PerDiemMeta(
        startTimestamp = start,
        endTimestamp = end,
        legs = legs.map {
            // Only city and country are normalised, and every other leg field is copied as it is.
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
        // The first leg's date follows the trip start date. With no legs, only the start date is
        // stored.
        legs[0] = legs[0].copy(date = value)
    }
}

private fun onLegDateChanged(
    legs: SnapshotStateList<PerDiemLeg>,
    index: Int,
    leg: PerDiemLeg,
    value: String,
) {
    // Assigning by index makes the SnapshotStateList record a change. The new value is built from
    // the passed leg, not from legs[index].
    legs[index] = leg.copy(date = value)
}

private fun onLegCityChanged(
    legs: SnapshotStateList<PerDiemLeg>,
    index: Int,
    leg: PerDiemLeg,
    value: String,
) {
    // Caps the city at 100 characters but keeps the spaces. Trimming and blank-to-null happen in
    // perDiemMeta.
    legs[index] = leg.copy(city = value.take(100))
}

private fun onLegCountryChanged(
    legs: SnapshotStateList<PerDiemLeg>,
    index: Int,
    leg: PerDiemLeg,
    value: String,
) {
    // Uppercases first and then keeps only letters, capped at two, so "d-e1x" becomes "DE". Input
    // with no letters leaves an empty string, which perDiemMeta later turns into null.
    val country = value.uppercase().filter(Char::isLetter).take(2)
    legs[index] = leg.copy(country = country)
}

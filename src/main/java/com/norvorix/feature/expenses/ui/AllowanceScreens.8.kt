package com.norvorix.feature.expenses.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.norvorix.core.Dates
import com.norvorix.feature.expenses.data.AllowanceOptions
import com.norvorix.feature.expenses.data.PerDiemDayInput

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
    Text(Dates.format(day), style = MaterialTheme.typography.titleSmall)
    Row {
        Toggle("Breakfast", dayInput.breakfast) {
            // Each toggle stores a copy of the dayInput read during composition, replacing the
            // whole entry. Writing into the snapshot map recomposes this card with the new value.
            days[day] = dayInput.copy(breakfast = it)
        }
        Toggle("Lunch", dayInput.lunch) {
            days[day] = dayInput.copy(lunch = it)
        }
    }
    Row {
        Toggle("Dinner", dayInput.dinner) {
            days[day] = dayInput.copy(dinner = it)
        }
        Toggle("Personal day", dayInput.exclude) {
            days[day] = dayInput.copy(exclude = it)
        }
    }
    // With lodging disabled the toggle is hidden, but lodgingProvided keeps whatever value the
    // entry already holds.
    if (options.settings.perDiem.lodgingEnabled) {
        Toggle("Lodging provided", dayInput.lodgingProvided) {
            days[day] = dayInput.copy(lodgingProvided = it)
        }
    }
}

package com.norvorix.feature.expenses.ui

import com.norvorix.feature.expenses.ExpenseModule

/** Drops the trip stored on the device. */
internal suspend fun discardTrips(module: ExpenseModule) {
    // Nothing is uploaded first, so the stored trip is simply lost.
    module.trips.discard()
}

package com.norvorix.feature.expenses.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.norvorix.feature.expenses.ExpenseModule
import com.norvorix.feature.expenses.trips.RecordedTrip
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Uploads the recorded trip as a claim, discards the trip stored on the device
 * and opens the report picker for the new trip.
 *
 * On failure a snackbar explains what went wrong; when offline the stored trip
 * stays on the device.
 */
internal suspend fun submitTrip(
    module: ExpenseModule,
    nav: NavHostController,
    snackbar: SnackbarHostState,
    busy: MutableState<Boolean>,
    trip: State<RecordedTrip>,
    context: Context,
) {
    // Raised before any work; the finally block lowers it on success and failure alike.
    busy.value = true
    try {
        val pts = trip.value.points
        // Points upload on the IO dispatcher; the two returned labels go into the claim.
        val (fLabel, tLabel) = withContext(Dispatchers.IO) { tripEndLabels(context, pts) }
        // If either upload throws, the discard below is skipped and the stored trip stays.
        val result =
            module.repo.call {
                uploadRecordedTrip(pts, fLabel, tLabel, module, trip)
            }
        // Uploaded and stored; the device has let the track go.
        module.trips.discard()
        nav.navigate(XRoutes.pickReport("trip", result.id))
    } catch (t: Throwable) {
        snackbar.showSnackbar(
            if (isOffline(t)) "Offline: the trip stays on this phone. Claim it when you are online."
            else expenseMessage(t),
        )
    } finally {
        busy.value = false
    }
}

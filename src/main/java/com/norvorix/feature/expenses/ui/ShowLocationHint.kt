package com.norvorix.feature.expenses.ui

import androidx.compose.material3.SnackbarHostState

/** Tells the user that precise location is needed to measure a trip. */
internal suspend fun showLocationHint(snackbar: SnackbarHostState) {
    // Suspends until the snackbar is dismissed or times out.
    snackbar.showSnackbar(
        "Precise location is needed to measure a trip. Allow it in the phone's Settings, or enter the km by hand.",
    )
}

/*
 * Shows one snackbar message and suspends until it is dismissed.
 */
package com.norvorix.core.ui.settings

import androidx.compose.material3.SnackbarHostState

/** Shows a snackbar message. */
internal suspend fun showSnackbarMessage(snackbar: SnackbarHostState, msg: String) {
    // Its returned SnackbarResult is ignored.
    snackbar.showSnackbar(msg)
}

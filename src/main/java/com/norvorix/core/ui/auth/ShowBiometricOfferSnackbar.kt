/*
 * Shows msg in the snackbar host and suspends until the snackbar is dismissed.
 */
package com.norvorix.core.ui.auth

import androidx.compose.material3.SnackbarHostState

internal suspend fun showBiometricOfferSnackbar(
    snackbar: SnackbarHostState,
    msg: String,
) {
    snackbar.showSnackbar(msg)
}

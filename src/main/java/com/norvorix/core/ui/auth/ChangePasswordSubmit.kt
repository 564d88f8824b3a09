/*
 * Submits a password change from the current and new field values. busy stays true for the whole
 * call, and any thrown error is turned into a user-facing message in error.
 */
package com.norvorix.core.ui.auth

import androidx.compose.runtime.MutableState
import com.norvorix.core.CoreContainer
import com.norvorix.core.ui.common.userMessage

internal suspend fun changePasswordSubmit(
    container: CoreContainer,
    busy: MutableState<Boolean>,
    current: MutableState<String>,
    newPassword: MutableState<String>,
    error: MutableState<String>,
) {
    busy.value = true
    try {
        container.session.changePassword(current.value, newPassword.value)
    }
    catch (t: Throwable) {
        error.value = userMessage(t)
    }
    finally {
        busy.value = false
    }
}

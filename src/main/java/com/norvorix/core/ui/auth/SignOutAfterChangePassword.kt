/*
 * Calls the session's no-argument signOut and suspends until it returns.
 */
package com.norvorix.core.ui.auth

import com.norvorix.core.CoreContainer

internal suspend fun signOutAfterChangePassword(container: CoreContainer) {
    container.session.signOut()
}

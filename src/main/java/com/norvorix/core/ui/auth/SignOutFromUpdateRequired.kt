/*
 * Calls the session's no-argument signOut and suspends until it finishes.
 */
package com.norvorix.core.ui.auth

import com.norvorix.core.CoreContainer

internal suspend fun signOutFromUpdateRequired(container: CoreContainer) {
    container.session.signOut()
}

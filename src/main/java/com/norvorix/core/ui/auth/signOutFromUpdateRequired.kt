package com.norvorix.core.ui.auth

import com.norvorix.core.CoreContainer

internal suspend fun signOutFromUpdateRequired(container: CoreContainer) {
    val session = container.session
    // Same no-argument sign-out as after a password change.
    session.signOut()
}

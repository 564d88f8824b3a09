package com.norvorix.core.ui.auth

import com.norvorix.core.CoreContainer

internal suspend fun signOutAfterServerChange(container: CoreContainer) {
    val session = container.session
    // Passes a message explaining why the user must sign in again.
    session.signOut("Server settings changed. Sign in again.", false)
}

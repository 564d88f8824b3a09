package com.norvorix.core.ui.auth

import com.norvorix.core.CoreContainer

internal suspend fun signOutAfterChangePassword(container: CoreContainer) {
    val session = container.session
    // Called with no arguments, unlike the server-change sign-out.
    session.signOut()
}

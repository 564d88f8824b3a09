package com.norvorix.core.ui.settings

import com.norvorix.core.CoreContainer

/** Signs out the session. */
internal suspend fun signOutSession(container: CoreContainer) {
    // No catch here, so any sign-out failure reaches the caller.
    container.session.signOut()
}

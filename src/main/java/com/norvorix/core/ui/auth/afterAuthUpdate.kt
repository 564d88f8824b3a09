package com.norvorix.core.ui.auth

import com.norvorix.core.CoreContainer

internal suspend fun afterAuthUpdate(container: CoreContainer) {
    val session = container.session
    // Failures from afterAuth reach the caller; no busy flag is set.
    session.afterAuth(false)
}

/*
 * Forwards to the session's afterAuth with false and suspends until it returns.
 */
package com.norvorix.core.ui.auth

import com.norvorix.core.CoreContainer

internal suspend fun afterAuthUpdate(container: CoreContainer) {
    container.session.afterAuth(false)
}

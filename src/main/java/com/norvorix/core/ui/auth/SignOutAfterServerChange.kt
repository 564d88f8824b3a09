/*
 * Signs out, passing the session a sign-in-again message and false.
 */
package com.norvorix.core.ui.auth

import com.norvorix.core.CoreContainer

internal suspend fun signOutAfterServerChange(container: CoreContainer) {
    container.session.signOut("Server settings changed. Sign in again.", false)
}

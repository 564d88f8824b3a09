/*
 * Signs out by delegating to the app container's session signOut.
 */
package com.norvorix.finance.ui.profile

import com.norvorix.finance.AppContainer

internal suspend fun signOutSession(container: AppContainer) = container.session.signOut()

/*
 * Fetches the profile by delegating to the backend's profile call.
 */
package com.norvorix.finance.ui.profile

import com.norvorix.core.data.Backend

internal suspend fun Backend.loadProfile() = profile()

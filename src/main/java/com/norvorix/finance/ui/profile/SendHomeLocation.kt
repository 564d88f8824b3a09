/*
 * Sends a device fix's coordinates and accuracy to the backend as the home location, with a fixed
 * reason text.
 */
package com.norvorix.finance.ui.profile

import com.norvorix.core.data.Backend
import com.norvorix.core.data.remote.HomeLocationRequest
import com.norvorix.core.device.Fix

internal suspend fun Backend.sendHomeLocation(fix: Fix) = homeLocation(HomeLocationRequest(
    lat = fix.lat,
    lng = fix.lng,
    accuracy = fix.accuracy,
    reason = "Set from the Android app at home",
))

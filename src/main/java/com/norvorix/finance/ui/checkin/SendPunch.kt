/*
 * Sends a punch request built from its arguments through the backend's punch call and returns the
 * resulting Punch.
 */
package com.norvorix.finance.ui.checkin

import androidx.compose.runtime.MutableState
import com.norvorix.core.data.Backend
import com.norvorix.core.data.remote.Punch
import com.norvorix.core.data.remote.PunchRequest
import com.norvorix.core.device.Fix

/**
 * A null location sends lat, lng and accuracy all as null; capturedAt is read once, when the
 * request is built.
 */
suspend fun Backend.sendPunch(
    kind: String,
    mode: String,
    location: Fix?,
    selfieUrl: String,
    clientId: String,
    capturedAt: MutableState<String>,
): Punch =
    punch(
        PunchRequest(
            kind = kind,
            mode = mode,
            lat = location?.lat,
            lng = location?.lng,
            accuracy = location?.accuracy,
            selfie = selfieUrl,
            clientId = clientId,
            capturedAt = capturedAt.value,
        ),
    )

/*
 * Turns the form states' current values into a regularisation request and sends it through the
 * backend's regularise call.
 */
package com.norvorix.finance.ui.attendance

import androidx.compose.runtime.MutableState
import com.norvorix.core.data.Backend
import com.norvorix.core.data.remote.PortalRequest
import com.norvorix.core.data.remote.RegularisationRequest

/**
 * States are read once at call time; a reason of "  late  " goes out as "late", while inTime is
 * sent untrimmed.
 */
suspend fun Backend.sendRegularisation(
    date: String,
    inTime: MutableState<String>,
    outTime: MutableState<String>,
    mode: MutableState<String>,
    reason: MutableState<String>,
): PortalRequest =
    regularise(
        RegularisationRequest(
            date = date,
            inTime = inTime.value,
            // A blank check-out is sent as null.
            outTime = outTime.value.ifBlank { null },
            mode = mode.value,
            reason = reason.value.trim(),
        ),
    )

package com.norvorix.feature.expenses.ui

import android.content.Context

import com.norvorix.core.device.Fix
import com.norvorix.feature.expenses.trips.TripPoint

/** Turn a [fix] into an address-style label. */
internal fun locateName(context: Context, fix: Fix): String? =
    label(context, TripPoint(fix.lat, fix.lng, t = 0L))

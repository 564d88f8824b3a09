package com.norvorix.feature.expenses.ui

import android.content.Context
import com.norvorix.feature.expenses.trips.TripPoint

/** The labels of a recorded trip's first and last points. */
internal fun tripEndLabels(context: Context, pts: List<TripPoint>): Pair<String?, String?> =
    label(context, pts.firstOrNull()) to label(context, pts.lastOrNull())

/*
 * Resolves a route between the typed start and end places through the module's repository and
 * stores the result in the route state. Each endpoint carries its trimmed label and optional
 * coordinates. When a point state is null, both of its coordinates are sent as null.
 */
package com.norvorix.feature.expenses.ui

import androidx.compose.runtime.MutableState

import com.norvorix.feature.expenses.ExpenseModule
import com.norvorix.feature.expenses.data.GeoPoint
import com.norvorix.feature.expenses.data.RouteInput
import com.norvorix.feature.expenses.data.RouteResult

internal suspend fun routeLookup(
    module: ExpenseModule,
    from: MutableState<String>,
    fromPt: MutableState<Pair<Double, Double>?>,
    to: MutableState<String>,
    toPt: MutableState<Pair<Double, Double>?>,
    roundTrip: MutableState<Boolean>,
    route: MutableState<RouteResult?>,
) {
    // If repo.call throws, the assignment is skipped, so route keeps its previous value.
    route.value = module.repo.call {
        route(
            RouteInput(
                GeoPoint(from.value.trim(), fromPt.value?.first, fromPt.value?.second),
                GeoPoint(to.value.trim(), toPt.value?.first, toPt.value?.second),
                roundTrip = roundTrip.value,
            )
        )
    }
}

/*
 * Sends a RouteInput body to route on the same ExpenseApi, returning its RouteResult.
 */
package com.norvorix.feature.expenses.data

internal suspend fun ExpenseApi.route(
    body: RouteInput,
): RouteResult = route(body)

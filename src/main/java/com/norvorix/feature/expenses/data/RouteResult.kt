/*
 * Holds a serializable route distance in kilometres; defaults mark it as an estimate of zero.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
data class RouteResult(
    val km: Double = 0.0,
    val provider: String = "estimate",
    val estimated: Boolean = true,
    val note: String? = null,
)

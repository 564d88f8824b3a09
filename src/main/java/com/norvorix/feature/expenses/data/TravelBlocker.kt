/*
 * Serializable code and message, optionally tied to a line; missing fields decode to defaults.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
data class TravelBlocker(
    val line: String? = null,
    val code: String = "",
    val message: String = "",
)

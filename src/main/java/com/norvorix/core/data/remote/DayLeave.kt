/*
 * Serializable leave record for one day; absent JSON keys fall back to the defaults.
 */
package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class DayLeave(
    val status: String = "",
    val code: String = "",
    val halfDay: Boolean = false,
)

/*
 * Serializable payload holding a date, times, mode and reason.
 */
package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

/**
 * When decoding, absent outTime becomes null and absent mode becomes "office".
 */
@Serializable
data class RegularisationRequest(
    val date: String,
    val inTime: String,
    val outTime: String? = null,
    val mode: String = "office",
    val reason: String
)

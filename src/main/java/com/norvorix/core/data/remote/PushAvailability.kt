package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

/**
 * Push availability info.
 */
@Serializable
data class PushAvailability(
    val ios: Boolean = false,
    val android: Boolean = false
)

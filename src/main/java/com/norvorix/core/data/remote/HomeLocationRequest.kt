/*
 * Serializable request body with home coordinates plus an optional accuracy and reason text.
 */
package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class HomeLocationRequest(
    val lat: Double,
    val lng: Double,
    val accuracy: Double? = null,
    val reason: String = "",
)

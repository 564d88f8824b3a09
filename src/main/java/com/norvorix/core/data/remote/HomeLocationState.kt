/*
 * Serializable home location status; fields missing from the JSON decode as not set, with no
 * approval time.
 */
package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class HomeLocationState(
    val set: Boolean = false,
    val approvedAt: String? = null,
)

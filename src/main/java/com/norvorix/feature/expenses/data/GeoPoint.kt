/*
 * Serializable labelled place whose latitude and longitude default to null when absent.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
data class GeoPoint(
    val label: String,
    val lat: Double? = null,
    val lng: Double? = null
)

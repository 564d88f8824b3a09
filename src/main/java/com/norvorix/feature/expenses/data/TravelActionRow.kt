/*
 * Serializable action record; decoding needs only id, since every other field has a default.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
data class TravelActionRow(
    val id: String,
    val action: String = "",
    val fromStatus: String? = null,
    val toStatus: String? = null,
    val actorName: String? = null,
    val comment: String? = null,
    val at: String = "",
)

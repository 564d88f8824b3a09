/*
 * Serializable record of one action with optional status change, actor, comment and JSON data.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Decoding requires only id; missing fields take their defaults.
 */
@Serializable
public data class ActionRow(
    val id: String,
    val action: String = "",
    val fromStatus: String? = null,
    val toStatus: String? = null,
    val actorName: String? = null,
    val comment: String? = null,
    val data: JsonObject? = null,
    val at: String = "",
)

/*
 * Serializable preview input; kind, date and the JSON meta have no defaults, so decoding needs
 * each.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class PreviewInput(
    val kind: String,
    val date: String,
    val meta: JsonObject
)

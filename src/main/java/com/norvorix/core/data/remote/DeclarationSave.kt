/*
 * Pairs an fyStart string with a declaration's raw JSON values object, serializable as one
 * payload.
 */
package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class DeclarationSave(
    val fyStart: String,
    /** Declaration JSON, kept as-is. */
    val values: JsonObject,
)

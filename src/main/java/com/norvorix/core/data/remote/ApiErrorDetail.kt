/*
 * Inner error object of an API error body, where absent keys decode to null.
 */
package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class ApiErrorDetail(
    val code: String? = null,
    val message: String? = null,
    val details: JsonElement? = null,
)

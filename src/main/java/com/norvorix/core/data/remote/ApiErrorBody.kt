package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

/** Wire shape of an error body: `{ "error": { "code", "message", "details" } }`. */
@Serializable
data class ApiErrorBody(val error: ApiErrorDetail? = null)

@file:JvmName("ApiExceptionKt")

package com.norvorix.core.data.remote

import java.io.IOException
import kotlinx.serialization.SerializationException
import retrofit2.HttpException

/** Translate any thrown [Throwable] (already-mapped or transport) into an [ApiException]. */
fun Throwable.toApiException(): ApiException = when (this) {
    is ApiException -> this
    is HttpException -> {
        // Reading the body can throw. Swallowing that leaves the body null, so the status alone
        // still produces a mapped exception.
        val body = runCatching { response()?.errorBody()?.string() }.getOrNull()
        // code() is the response's HTTP status.
        ApiException.fromHttp(code(), body)
    }
    is IOException -> ApiException.network(this)
    // Malformed JSON is the server handing us something we can't read — treat as a server fault.
    is SerializationException -> ApiException(
        status = null,
        code = "bad_response",
        message = "The server sent an answer this app does not understand. Update the app or try again later.",
    )
    else -> ApiException(status = null, code = "unknown", message = message ?: "Something went wrong.")
}

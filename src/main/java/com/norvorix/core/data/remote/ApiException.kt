package com.norvorix.core.data.remote

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonElement
import retrofit2.HttpException

/**
 * An error translated out of the API, shaped so screens render it with one line of code and never
 * have to branch on transport vs. server vs. validation.
 *
 * The user-facing [message] always comes from the server when the server supplied one — it is the
 * specific, human sentence. A fixed fallback is used only when the server gave nothing, so no raw
 * stack trace or JSON ever leaks.
 */
class ApiException(
    /** HTTP status; null for transport failures (no response ever arrived). */
    val status: Int?,
    /** Machine-readable code, from the server or derived from the status. */
    val code: String,
    /** Human-readable, safe to show a person. */
    override val message: String,
    /** Per-field detail for structured errors (e.g. validation), null otherwise. */
    val details: JsonElement? = null,
) : Exception(message) {

    /**
     * network() always sets this code, so every transport failure reports true here.
     */
    val isNetwork: Boolean get() = code == NETWORK
    val isUnauthorized: Boolean get() = status == 401
    /**
     * Both must match. A bare 403 gets code "forbidden" from defaultCode, so only a server-sent
     * code sets this.
     */
    val isPortalDisabled: Boolean get() = status == 403 && code == "portal_disabled"

    /** Worth a retry: transport failures, timeouts, rate limiting and server errors. */
    val isRetryable: Boolean
        get() = isNetwork || status == 408 || status == 429 || (status ?: 0) >= 500

    companion object {
        const val NETWORK = "network"

        /** Map a transport failure (no HTTP response) to a sentence that blames the network, not us. */
        fun network(cause: IOException? = null): ApiException = ApiException(
            status = null,
            code = NETWORK,
            message = when (cause) {
                is UnknownHostException -> "Can't reach the server. Check your internet connection."
                is SocketTimeoutException -> "The server took too long to answer. Try again."
                is SSLException -> "A secure connection to the server could not be made."
                else -> "Can't reach the server. Check your internet connection."
            },
        )

        /** Map a non-2xx response. [rawBody] is the response's error body text, if any. */
        fun fromHttp(status: Int, rawBody: String?): ApiException {
            // Blank, non-JSON or mismatched bodies all end up null here, so the status-derived
            // defaults below take over.
            val parsed: ApiErrorBody? = rawBody
                ?.takeIf { it.isNotBlank() }
                ?.let { runCatching { appJson.decodeFromString(ApiErrorBody.serializer(), it) }.getOrNull() }

            // A blank server message counts as missing, so the fallback sentence is used instead.
            val serverMessage = parsed?.error?.message?.takeIf { it.isNotBlank() }
            val code = parsed?.error?.code?.takeIf { it.isNotBlank() } ?: defaultCode(status)

            // For example, a 404 with an empty body gives code "not_found" and "Not found.". A 503
            // with {"error":{"message":"Down"}} gives code "http_503" and message "Down".
            return ApiException(
                status = status,
                code = code,
                message = serverMessage ?: fallbackMessage(status, code),
                details = parsed?.error?.details,
            )
        }

        /**
         * Unlisted statuses become "http_<status>"; for example, 418 gives "http_418".
         */
        private fun defaultCode(status: Int): String = when (status) {
            401 -> "unauthorized"
            403 -> "forbidden"
            404 -> "not_found"
            409 -> "conflict"
            413 -> "too_large"
            422 -> "validation_failed"
            429 -> "rate_limited"
            else -> "http_$status"
        }

        private fun fallbackMessage(status: Int, code: String): String = when {
            status == 401 -> "Your session has ended. Please sign in again."
            // Only a server-sent "portal_disabled" gets its own sentence; every other 403 code
            // shares the generic one.
            status == 403 -> when (code) {
                "portal_disabled" -> "Your employee portal access is not active. Contact your payroll team."
                else -> "You don't have permission to do this."
            }
            status == 404 -> "Not found."
            status == 409 -> "This conflicts with something that already exists."
            status == 413 -> "That file or photo is too large."
            status == 422 -> "Some details are not valid. Check them and try again."
            status == 429 -> "Too many attempts. Please wait a minute and try again."
            // This range stops at 599, while isRetryable counts every status from 500 upward.
            status in 500..599 -> "The server had a problem. Please try again in a moment."
            else -> "Request failed ($status)."
        }
    }
}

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

/*
 * Holds a decoded sign-in reply; only token must be present, missing fields fall back to defaults.
 */
package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SignInResponse(
    val token: String,
    val expiresAt: String? = null,
    val mustChangePassword: Boolean = false,
    val user: AuthUser = AuthUser(),
    val role: String? = null
)

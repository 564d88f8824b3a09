package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

/** Authenticated caller context. */
@Serializable
data class AuthMe(
    val user: AuthUser = AuthUser(),
    val organisation: Organisation? = null,
    val role: String? = null,
    val permissions: List<String> = emptyList(),
)

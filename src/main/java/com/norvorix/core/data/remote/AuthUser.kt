/*
 * Serializable data class whose four fields all have defaults, so missing keys still decode.
 */
package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AuthUser(
    val id: String = "",
    val email: String = "",
    val name: String = "",
    val mustChangePassword: Boolean = false,
)

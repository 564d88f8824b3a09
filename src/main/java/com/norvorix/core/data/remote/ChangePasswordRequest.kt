/*
 * Serializable pair of current and new passwords; both fields are required when decoding.
 */
package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordRequest(
    val currentPassword: String,
    val newPassword: String,
)

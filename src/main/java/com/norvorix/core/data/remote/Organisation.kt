/*
 * Serializable organisation id and name; each falls back to its default when missing from decoded
 * input.
 */
package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class Organisation(
    val id: String = "",
    val name: String = "",
)

/*
 * Serializable kind record where only id is required when decoding.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
data class KindType(
    val id: String,
    val code: String = "",
    val name: String = "",
    val active: Boolean = true,
)

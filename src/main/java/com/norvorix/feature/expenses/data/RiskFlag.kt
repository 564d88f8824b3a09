/*
 * Serializable risk finding whose field defaults let sparse input decode; entryId may be null.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
public data class RiskFlag(
    val code: String = "",
    val severity: String = "info",
    val message: String = "",
    val entryId: String? = null,
)

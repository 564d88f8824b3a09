/*
 * Describes one serializable rule violation; every field has a default, so decoding accepts input
 * that omits any key.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
data class Violation(
    val code: String = "",
    val severity: String = "info",
    val message: String = "",
    val ruleId: String? = null,
    val otherEntryId: String? = null,
    /** True when a justification is required. */
    val justify: Boolean = false,
)

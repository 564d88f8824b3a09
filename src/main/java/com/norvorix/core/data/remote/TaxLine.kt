/*
 * Serializable label paired with a Long amount, used as each entry in TaxComputation's lines.
 */
package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class TaxLine(
    val label: String = "",
    val amount: Long = 0L,
)

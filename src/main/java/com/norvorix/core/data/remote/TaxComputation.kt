/*
 * Serializable Long tax total plus a list of TaxLine entries; missing fields decode as zero and
 * empty.
 */
package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class TaxComputation(
    val totalTax: Long = 0L,
    val lines: List<TaxLine> = emptyList(),
)

/*
 * Serializable statement grouping monthly summaries, totals and an optional tax part; defaults let
 * absent keys decode.
 */
package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class TaxStatement(
    val fyStart: String = "",
    val months: List<SlipSummary> = emptyList(),
    val totals: Totals = Totals(),
    /** Form 16 Part B, if present. */
    val tax: TaxPartB? = null,
)

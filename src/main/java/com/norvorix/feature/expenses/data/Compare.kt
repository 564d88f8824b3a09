/*
 * Serializable comparison result pairing rows with totals, where both decode to empty defaults
 * when absent.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
data class Compare(
    val rows: List<CompareRow> = emptyList(),
    val totals: CompareTotals = CompareTotals(),
)

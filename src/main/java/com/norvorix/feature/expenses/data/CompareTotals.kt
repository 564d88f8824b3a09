/*
 * Serializable estimate, actual and variance totals; variance is a stored field, not computed from
 * the other two here.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
data class CompareTotals(
    val estimate: Long = 0,
    val actual: Long = 0,
    val variance: Long = 0,
)

/*
 * Serializable bulk outcome holding an approved count and result rows, which default to zero and
 * empty.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
data class BulkResult(val approved: Int = 0, val results: List<BulkResultRow> = emptyList())

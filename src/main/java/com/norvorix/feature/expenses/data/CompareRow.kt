/*
 * Serializable row pairing one category's estimated amount with its actual amount; fields missing
 * from input decode to the defaults.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
data class CompareRow(
    val category: String = "other",
    val label: String = "",
    val estimate: Long = 0,
    val actual: Long = 0,
)

/*
 * Describes one estimate line as an immutable serializable record that carries a category, an
 * amount, an optional quantity and a list of violations.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/**
 * When decoding, only id is required, and any field that is absent takes its default.
 */
@Serializable
data class EstimateLine(
    val id: String,
    val category: String = "other",
    val label: String = "",
    val expenseTypeId: String? = null,
    val typeName: String? = null,
    val amount: Long = 0L,
    val quantity: Int? = null,
    val note: String? = null,
    val justification: String? = null,
    val violations: List<Violation> = emptyList(),
)

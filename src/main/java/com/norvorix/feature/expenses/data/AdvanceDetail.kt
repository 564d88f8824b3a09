/*
 * Groups one advance with its transactions, approval steps and actions into one serializable
 * value, and any of the three lists missing from the input decodes as empty.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
public data class AdvanceDetail(
    val advance: AdvanceRow,
    val transactions: List<AdvanceTxn> = emptyList(),
    val approvals: List<StepRow> = emptyList(),
    val actions: List<TravelActionRow> = emptyList(),
)

package com.norvorix.feature.expenses.local

import kotlinx.serialization.Serializable

/** Persisted queue state: the pending ops and the id mapping. */
@Serializable
data class QueueState(
    val ops: List<ExpenseOp> = emptyList(),
    val idMap: Map<String, String> = emptyMap(),
)

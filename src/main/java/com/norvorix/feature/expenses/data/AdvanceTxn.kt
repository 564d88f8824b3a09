package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/**
 * One transaction line against an advance.
 */
@Serializable
data class AdvanceTxn(
    val id: String,
    val kind: String = "issue",
    val date: String = "",
    val amount: Long = 0,
    val reportNumber: String? = null,
    val reference: String? = null,
    val note: String? = null,
)

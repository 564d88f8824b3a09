/*
 * Serializable record linking an entry id to a report id, with optional details.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/**
 * Only entryId and reportId are required; any other field missing from input decodes as empty,
 * zero or null.
 */
@Serializable
data class CardMatch(
    val entryId: String,
    val reportId: String,
    val reportNumber: String = "",
    val reportName: String = "",
    val date: String = "",
    val amountInr: Long = 0,
    val merchant: String? = null,
)

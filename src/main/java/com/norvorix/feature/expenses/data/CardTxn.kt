/*
 * Holds one card transaction as an immutable record that kotlinx.serialization can encode and
 * decode, with nested CardMatch entries.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/**
 * Only id has no default, so only id must appear in decoded input. Any other missing key takes its
 * default: liability "company", status "open", state "unreported", amounts and ageDays 0, and
 * matches empty.
 */
@Serializable
data class CardTxn(
    val id: String,
    val programmeName: String = "",
    val liability: String = "company",
    val date: String = "",
    val merchant: String? = null,
    val mcc: String? = null,
    val category: String? = null,
    val amount: Long = 0,
    val originalAmount: Long? = null,
    val originalCurrency: String? = null,
    val last4: String? = null,
    val reference: String? = null,
    val suggestedTypeId: String? = null,
    val suggestedTypeName: String? = null,
    val status: String = "open",
    val personalAmount: Long = 0,
    val entryId: String? = null,
    val reportId: String? = null,
    val reportNumber: String? = null,
    val reportStatus: String? = null,
    val state: String = "unreported",
    val ageDays: Int = 0,
    val matches: List<CardMatch> = emptyList(),
)

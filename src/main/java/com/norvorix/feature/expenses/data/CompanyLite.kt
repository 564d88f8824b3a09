/*
 * Serializable company summary in which absent keys decode to defaults, with base currency falling
 * back to INR.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
data class CompanyLite(
    val id: String = "",
    val name: String = "",
    val gstin: String? = null,
    val stateCode: String? = null,
    val baseCurrency: String = "INR",
)

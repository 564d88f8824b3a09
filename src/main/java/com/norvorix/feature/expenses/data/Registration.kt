/*
 * Serializable holder for stateCode and gstin strings, each defaulting to empty when omitted from
 * decoded input.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
data class Registration(
    val stateCode: String = "",
    val gstin: String = "",
)

package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/**
 * Status of the expense data provider; defaults to the unconfigured "estimate" provider.
 */
@Serializable
data class ProviderStatus(
    val provider: String = "estimate",
    val configured: Boolean = false,
    val label: String = "",
)

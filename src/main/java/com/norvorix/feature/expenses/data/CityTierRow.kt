/*
 * Serializable city-to-tier row; missing fields decode to an empty city, tier 3 and a null state
 * code.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
data class CityTierRow(val city: String = "", val tier: Int = 3, val stateCode: String? = null)

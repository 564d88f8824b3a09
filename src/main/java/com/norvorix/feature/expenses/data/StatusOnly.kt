/*
 * Carries one serializable status string, which defaults to empty when the field is absent.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
data class StatusOnly(val status: String = "")

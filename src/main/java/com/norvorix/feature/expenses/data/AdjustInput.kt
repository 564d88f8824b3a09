/*
 * Serializable input with no defaults, so decoding fails unless entryId, approvedAmount and reason
 * are all present.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
data class AdjustInput(val entryId: String, val approvedAmount: Long, val reason: String)

/*
 * Holds an optional comment and posting date, both null unless given, for serialization.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
data class ApprovePaymentInput(val comment: String? = null, val postingDate: String? = null)

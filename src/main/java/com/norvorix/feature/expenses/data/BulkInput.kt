/*
 * Serializable bulk request carrying a list of ids and a comment that defaults to null.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
data class BulkInput(val ids: List<String>, val comment: String? = null)

/*
 * A serializable entry with a required id and an optional ReportDetail that defaults to null.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
data class SavedEntry(
    val id: String,
    val report: ReportDetail? = null,
)

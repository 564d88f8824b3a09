/*
 * Describes one employee record as a serializable data class, where absent keys decode to empty
 * strings or null.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
data class ReportEmployee(
    val id: String = "",
    val code: String = "",
    val name: String = "",
    val department: String? = null,
    val designation: String? = null,
    val grade: String? = null,
    val email: String? = null
)

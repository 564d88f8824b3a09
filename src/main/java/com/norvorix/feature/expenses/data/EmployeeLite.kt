/*
 * Serializable employee record needing only id; code and name default to empty, department to
 * null.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
data class EmployeeLite(
    val id: String,
    val code: String = "",
    val name: String = "",
    val department: String? = null,
)

/*
 * Wraps one employee identifier as a kotlinx-serializable value.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/**
 * Because employeeId has a default, input without that key still decodes.
 */
@Serializable
data class MeRef(val employeeId: String = "")

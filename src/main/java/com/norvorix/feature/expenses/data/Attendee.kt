/*
 * Describes one attendee as serializable data; each field has a default, so kind is "external" and
 * the rest null when absent.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
data class Attendee(
    val id: String? = null,
    val kind: String = "external",
    val employeeId: String? = null,
    val name: String? = null,
    val companyName: String? = null,
    val title: String? = null
)

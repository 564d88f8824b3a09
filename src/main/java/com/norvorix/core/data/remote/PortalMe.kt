/*
 * Serializable record grouping an employee, a company id, a company list and an app policy.
 */
package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each as optional when decoding.
 */
@Serializable
data class PortalMe(
    val employee: Employee = Employee(),
    val companyId: String = "",
    val companies: List<PortalCompany> = emptyList(),
    val policy: AppPolicy = AppPolicy(),
)

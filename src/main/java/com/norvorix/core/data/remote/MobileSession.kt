package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

/**
 * Session of the signed-in mobile user. Every element has a default, so a payload that
 * leaves fields out still decodes. `edition` defaults to "full"; employee-scoped fields
 * are nullable.
 */
@Serializable
data class MobileSession(
    val user: AuthUser = AuthUser(),
    val role: String? = null,
    val roleName: String? = null,
    val permissions: List<String> = emptyList(),
    val edition: String = "full",
    val organisation: Organisation? = null,
    val companies: List<SessionCompany> = emptyList(),
    val companyId: String? = null,
    val employee: SessionEmployee? = null,
    val isApprover: Boolean = false,
    val push: PushAvailability = PushAvailability(),
    val synthetic: Boolean = false,
)

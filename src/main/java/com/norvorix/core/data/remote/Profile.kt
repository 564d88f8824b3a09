/*
 * Holds one person's profile as a serializable value: personal, job, identity and bank details,
 * plus nested home-location state and a list of portal requests.
 */
package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so decoding can omit any field; taxRegime falls back to "new" and
 * requests to an empty list.
 */
@Serializable
data class Profile(
    val code: String = "",
    val name: String = "",
    val gender: String? = null,
    val dob: String? = null,
    val doj: String? = null,
    val designation: String? = null,
    val department: String? = null,
    val location: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val address: String? = null,
    val pan: String? = null,
    val aadhaar: String? = null,
    val uan: String? = null,
    val bankAccount: String? = null,
    val ifsc: String? = null,
    val bankName: String? = null,
    val taxRegime: String = "new",
    val homeLocation: HomeLocationState = HomeLocationState(),
    val requests: List<PortalRequest> = emptyList(),
)

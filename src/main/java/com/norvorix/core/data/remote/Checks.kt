/*
 * Four serializable check flags, each true unless the decoded input sets it otherwise.
 */
package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class Checks(
    val geofence: Boolean = true,
    val selfie: Boolean = true,
    val wfhApproval: Boolean = true,
    val officeNetwork: Boolean = true
)

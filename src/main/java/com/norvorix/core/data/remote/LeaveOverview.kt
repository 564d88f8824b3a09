/*
 * Serializable leave summary whose fields all default to empty when their keys are absent.
 */
package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class LeaveOverview(
    val fyStart: String = "",
    val balances: List<Balance> = emptyList(),
    val requests: List<PortalRequest> = emptyList(),
)

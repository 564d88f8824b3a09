/*
 * Passes the RegularisationRequest unchanged to regularise and returns the resulting
 * PortalRequest.
 */
package com.norvorix.core.data.remote

internal suspend fun PortalApi.runRegularise(request: RegularisationRequest): PortalRequest =
    regularise(request)

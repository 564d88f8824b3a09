/*
 * Passes the WfhRequest straight to applyWfh and returns the resulting PortalRequest.
 */
package com.norvorix.core.data.remote

internal suspend fun PortalApi.applyWfhCall(body: WfhRequest): PortalRequest = applyWfh(body)

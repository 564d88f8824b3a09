/*
 * Passes the kind string unchanged to requests and returns its list of PortalRequest.
 */
package com.norvorix.core.data.remote

internal suspend fun PortalApi.runRequests(kind: String): List<PortalRequest> = requests(kind)

/*
 * Passes the id unchanged to cancelRequest and returns the PortalRequest it yields.
 */
package com.norvorix.core.data.remote

internal suspend fun PortalApi.cancelRequestCall(id: String): PortalRequest = cancelRequest(id)

/*
 * Passes the push token unchanged to unregisterDevice; the return type is inferred from that call.
 */
package com.norvorix.core.data.remote

internal suspend fun PortalApi.runUnregisterDevice(pushToken: String) = unregisterDevice(pushToken)

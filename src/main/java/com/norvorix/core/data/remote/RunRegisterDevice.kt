/*
 * Passes the DeviceRequest unchanged to registerDevice; the return type is inferred from that
 * call.
 */
package com.norvorix.core.data.remote

internal suspend fun PortalApi.runRegisterDevice(request: DeviceRequest) = registerDevice(request)

/*
 * Passes the MobileDeviceRequest unchanged to registerMobileDevice; the return type is inferred
 * from that call.
 */
package com.norvorix.core.data.remote

internal suspend fun PortalApi.runRegisterMobileDevice(request: MobileDeviceRequest) =
    registerMobileDevice(request)

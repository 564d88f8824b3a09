/*
 * Suspending helper that passes a push token to PortalApi.unregisterMobileDevice and returns the
 * raw Retrofit response unchanged.
 */
package com.norvorix.core.data.remote

import okhttp3.ResponseBody
import retrofit2.Response

suspend fun unregisterMobileDeviceRequest(api: PortalApi, pushToken: String): Response<ResponseBody> =
    api.unregisterMobileDevice(pushToken)

/*
 * Packs both passwords into one ChangePasswordRequest and returns the raw Retrofit Response,
 * leaving its body to the caller.
 */
package com.norvorix.core.data.remote

import okhttp3.ResponseBody
import retrofit2.Response

internal suspend fun PortalApi.changePasswordCall(
    current: String,
    newPassword: String,
): Response<ResponseBody> =
    changePassword(ChangePasswordRequest(current, newPassword))

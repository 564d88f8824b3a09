/*
 * Serializable sign-in payload; platform defaults to "android", and the caller must supply email,
 * password, device name and app version.
 */
package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

@Serializable data class SignInRequest(val email: String, val password: String, val platform: String = "android", val deviceName: String, val appVersion: String)

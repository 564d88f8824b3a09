/*
 * Holds a device's push token, name and app version for serialization, with platform defaulting to
 * "android".
 */
package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class DeviceRequest(
    val platform: String = "android",
    val pushToken: String,
    val deviceName: String,
    val appVersion: String,
)

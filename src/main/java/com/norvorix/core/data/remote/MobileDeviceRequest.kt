/*
 * Groups a device's push token, name, app version and app into one kotlinx-serializable value.
 */
package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

/**
 * Only platform has a default, so callers must supply the other four fields.
 */
@Serializable
data class MobileDeviceRequest(
    val platform: String = "android",
    val pushToken: String,
    val deviceName: String,
    val appVersion: String,
    val app: String
)

/*
 * Serializable configuration that groups minimum platform versions, companies, policy and push
 * availability into one value.
 */
package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each as optional when decoding.
 */
@Serializable
public data class AppConfig(
    val minAppVersion: PlatformVersions = PlatformVersions(),
    val companies: List<ConfigCompany> = emptyList(),
    val policy: AppPolicy = AppPolicy(),
    val push: PushAvailability = PushAvailability(),
)

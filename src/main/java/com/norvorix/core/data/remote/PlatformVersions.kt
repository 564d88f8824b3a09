package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

/** App version per platform. */
@Serializable
data class PlatformVersions(val ios: String? = null, val android: String? = null)

/*
 * Serializable request payload; from and to must be present when decoding, while reason may be
 * left out.
 */
package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class WfhRequest(val from: String, val to: String, val reason: String = "")

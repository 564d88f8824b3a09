/*
 * Serializable company record: decoding needs only id, and a missing name becomes an empty string.
 */
package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SessionCompany(val id: String, val name: String = "")

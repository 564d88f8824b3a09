/*
 * Serializable reply with a single ok flag, which is true when absent.
 */
package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class Ok(val ok: Boolean = true)

/*
 * Serializable shift times; when fields are absent on decode, they default to 09:30–18:30 with 15
 * grace minutes.
 */
package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

@Serializable data class Shift(val start: String = "09:30", val end: String = "18:30", val graceMinutes: Int = 15)

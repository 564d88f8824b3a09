/*
 * Serializable employee record: decoding needs only employeeId, and a missing code or name becomes
 * empty.
 */
package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SessionEmployee(val employeeId: String, val code: String = "", val name: String = "")

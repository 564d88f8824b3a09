/*
 * Serializable company record: decoding requires id, while name and employeeCode fall back to
 * defaults when absent.
 */
package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ConfigCompany(
    val id: String,
    val name: String = "",
    val employeeCode: String = ""
)

/*
 * Employee record that can be serialized; it has no other logic.
 */
package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing any key still decodes.
 */
@Serializable
data class Employee(
    val id: String = "",
    val code: String = "",
    val name: String = "",
    val designation: String? = null,
    val department: String? = null
)

package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/** A lightweight id and name reference. */
@Serializable
data class NamedRef(
    val id: String,
    val name: String = "",
)

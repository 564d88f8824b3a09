package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/** A blocker with a code and message; entryId may be null when it is not tied to one entry. */
@Serializable
data class Blocker(
    val entryId: String? = null,
    val code: String = "",
    val message: String = ""
)

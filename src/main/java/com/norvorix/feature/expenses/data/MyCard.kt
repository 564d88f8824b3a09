package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/**
 * Only id must be present when decoding; any absent field takes the default given below.
 */
@Serializable
data class MyCard(
    /** Stable card id */
    val id: String,

    /** Programme name of the card */
    val programmeName: String = "",

    /** Liability holder, "company" by default */
    val liability: String = "company",

    /** Optional last 4 digits */
    val last4: String = "",

    /** Optional spending limit */
    val limitAmount: Long? = null,

    /** Card status, "active" by default */
    val status: String = "active"
)

package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

/** One line on a slip, with its year-to-date total. */
@Serializable
data class SlipLine(
    val name: String = "",
    val amount: Long = 0,
    val ytd: Long = 0,
    val kind: String? = null,
)

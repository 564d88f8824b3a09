package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

/** Upload-proof metadata. */
@Serializable
data class Proof(
    val id: String,
    val section: String = "",
    val fileName: String = "",
    val mime: String? = null,
    val bytes: Long = 0,
    val createdAt: String? = null,
)

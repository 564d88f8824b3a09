package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

/** Request body for attaching one upload proof to a section. */
@Serializable
data class ProofUpload(
    val fyStart: String,
    val section: String,
    val fileName: String,
    val data: String,
)

/*
 * Serializable declaration that keeps its entries as untyped JSON, alongside the regime, a
 * verification flag and proofs.
 */
package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Absent JSON keys decode to these defaults, so a missing taxRegime becomes "new".
 */
@Serializable
data class Declaration(
    val fyStart: String = "",
    val taxRegime: String = "new",
    val values: JsonObject = JsonObject(emptyMap()),
    val verified: Boolean = false,
    val updatedAt: String? = null,
    val proofs: List<Proof> = emptyList(),
)

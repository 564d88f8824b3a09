/*
 * Serializable tax summary; each field has a default, so absent JSON keys still decode.
 */
package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class TaxPartB(
    val form: String = "Form 16",
    val taxYear: String = "",
    val computation: TaxComputation = TaxComputation(),
    val tdsDeducted: Long = 0,
    val balance: Long = 0,
)

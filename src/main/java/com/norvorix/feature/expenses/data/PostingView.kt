package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/**
 * A posting's attempt state together with its document and voucher details.
 */
@Serializable
data class PostingView(
    val id: String,
    val externalRef: String = "",
    val docType: String = "",
    val docId: String = "",
    val docNumber: String? = null,
    val status: String = "pending",
    val attempts: Int = 0,
    val nextAttemptAt: String? = null,
    val lastError: String? = null,
    val voucherNumber: String? = null,
    val voucherId: String? = null,
    val remoteStatus: String? = null,
    val postedAt: String? = null,
    val createdAt: String? = null,
    val amount: Long = 0L,
    val type: String = "",
)

package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

/** Bank-detail / contact-info change with reason. */
@Serializable
data class ProfileChangeRequest(
    val bankAccount: String? = null,
    val ifsc: String? = null,
    val bankName: String? = null,
    val phone: String? = null,
    val address: String? = null,
    val reason: String = ""
)

package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/**
 * A slim, client-side description of an expense type.
 */
@Serializable
data class ExpenseTypeLite(
    val id: String,
    val code: String = "",
    val name: String = "",
    val groupName: String? = null,
    val kind: String = "regular",
    val receiptRequiredAbove: Long? = null,
    val itemisationRequired: Boolean = false,
    val attendeesRequired: Boolean = false,
    val posIsLocation: Boolean = false,
    val allowedPaymentTypes: List<String> =
        listOf("out_of_pocket", "company_card", "company_paid"),
    val taxTreatment: String = "business",
)

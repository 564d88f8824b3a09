/*
 * Serializable data model for one expense entry, holding its type, date, merchant and GST details,
 * amount and currency, tax split, and nested itemisation, attendee and allocation lists.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * When kotlinx.serialization decodes this class, any property with a default may be omitted. Only
 * expenseTypeId, date and amount have no default, so input missing any of them fails to decode.
 * Amount and the tax fields are Long, while fxRate and quantity are Double.
 */
@Serializable
data class EntryInput(
    val kind: String = "regular",
    val expenseTypeId: String,
    val date: String,
    val merchant: String? = null,
    val description: String? = null,
    val supplierGstin: String? = null,
    val buyerGstin: String? = null,
    val invoiceNo: String? = null,
    val placeOfSupply: String? = null,
    val city: String? = null,
    val amount: Long,
    val currency: String = "INR",
    val fxRate: Double? = null,
    val paymentType: String = "out_of_pocket",
    val personal: Boolean = false,
    val quantity: Double? = null,
    val justification: String? = null,
    val comment: String? = null,
    val taxableValue: Long? = null,
    val cgst: Long = 0,
    val sgst: Long = 0,
    val igst: Long = 0,
    val cess: Long = 0,
    val itemisations: List<ItemisationInput> = emptyList(),
    val attendees: List<AttendeeInput> = emptyList(),
    val allocations: List<AllocationInput> = emptyList(),
    val travelRequestId: String? = null,
    val advanceId: String? = null,
    val cardTxnId: String? = null,
    val meta: JsonObject? = null,
)

/*
 * Holds one expense entry as a kotlinx.serialization data class, where every field but id has a
 * default, so JSON missing those keys still decodes, and itemisations nest further EntryRow
 * values. The getter-only properties below have no backing field, so they are not serialized and
 * are recomputed from the lists on each read.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Expense entry row. */
@Serializable
data class EntryRow(
    val id: String,
    val parentId: String? = null,
    val kind: String = "regular",
    val expenseTypeId: String = "",
    val typeCode: String? = null,
    val typeName: String? = null,
    val date: String = "",
    val merchant: String? = null,
    val description: String? = null,
    val supplierGstin: String? = null,
    val buyerGstin: String? = null,
    val invoiceNo: String? = null,
    val placeOfSupply: String? = null,
    val city: String? = null,
    val cityTier: Int? = null,
    val currency: String = "INR",
    val amount: Long = 0,
    val fxRate: Double = 1.0,
    val fxSource: String? = null,
    val amountInr: Long = 0,
    val taxableValue: Long? = null,
    val cgst: Long = 0,
    val sgst: Long = 0,
    val igst: Long = 0,
    val cess: Long = 0,
    val paymentType: String = "out_of_pocket",
    val personal: Boolean = false,
    val quantity: Double? = null,
    val approvedAmount: Long? = null,
    val adjustmentReason: String? = null,
    val itcStatus: String? = null,
    val itcReason: String? = null,
    val itcClause: String? = null,
    val itcAmount: Long = 0,
    val itcState: String = "na",
    val violations: List<Violation> = emptyList(),
    val justification: String? = null,
    val comment: String? = null,
    val attendees: List<Attendee> = emptyList(),
    val allocations: List<Allocation> = emptyList(),
    val receipts: List<Receipt> = emptyList(),
    val itemisations: List<EntryRow> = emptyList(),
    val cardTxnId: String? = null,
    val travelRequestId: String? = null,
    val meta: JsonObject? = null,
) {
    // True only when some violation is both soft and flagged justify while justification is null
    // or blank, e.g. such a violation with justification " " gives true.
    val needsJustification: Boolean
        get() = violations.any { it.severity == "soft" && it.justify } && justification.isNullOrBlank()
    // Matches severity by the exact string "hard", so any other value is left out.
    val hardViolations: List<Violation> get() = violations.filter { it.severity == "hard" }
    // Sums amount, not amountInr, over direct itemisations only, e.g. personal 500 plus
    // non-personal 300 gives 500; an empty list gives 0.
    val personalPortion: Long get() = itemisations.filter { it.personal }.sumOf { it.amount }
}

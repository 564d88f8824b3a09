package com.norvorix.feature.expenses.receipts

import kotlinx.serialization.Serializable

/**
 * Fields extracted from one receipt. **Every field is nullable:** a field that could not
 * be read stays null and its key is missing from [read].
 */
@Serializable
data class ParsedReceipt(
    val amount: Long? = null,
    val date: String? = null,
    val supplierGstin: String? = null,
    val buyerGstin: String? = null,
    val invoiceNo: String? = null,
    val merchant: String? = null,
    val taxableValue: Long? = null,
    val cgst: Long? = null,
    val sgst: Long? = null,
    val igst: Long? = null,
    /** Defaults to INR. */
    val currency: String = "INR",
) {
    /** Keys of the fields that were read. `currency` is not included, as it always has
     *  a value. */
    val read: Set<String>
        get() = setOfNotNull(
            AMOUNT.takeIf { amount != null },
            DATE.takeIf { date != null },
            GSTIN.takeIf { supplierGstin != null },
            INVOICE.takeIf { invoiceNo != null },
            MERCHANT.takeIf { merchant != null },
            TAXABLE.takeIf { taxableValue != null },
            CGST.takeIf { cgst != null },
            SGST.takeIf { sgst != null },
            IGST.takeIf { igst != null },
        )

    /** True when no field was read. */
    val isEmpty: Boolean get() = read.isEmpty()

    /**
     * read and LABELS use the same constants, so a new key needs an entry in both to be reported
     * and labelled.
     */
    companion object {
        // Field keys used in [read] and [LABELS].
        const val AMOUNT = "amount"
        const val DATE = "date"
        // This key covers supplierGstin only. buyerGstin has no key, so it never appears in read
        // and a receipt with only buyerGstin still counts as isEmpty.
        const val GSTIN = "gstin"
        const val INVOICE = "invoiceNo"
        const val MERCHANT = "merchant"
        const val TAXABLE = "taxableValue"
        // Each tax key is added independently, so read can hold any mix of CGST, SGST and IGST.
        const val CGST = "cgst"
        const val SGST = "sgst"
        const val IGST = "igst"

        /** Display labels keyed by field key. */
        val LABELS: Map<String, String> = mapOf(
            AMOUNT to "Total",
            DATE to "Date",
            GSTIN to "Supplier GSTIN",
            INVOICE to "Invoice no.",
            MERCHANT to "Merchant",
            TAXABLE to "Taxable value",
            CGST to "CGST",
            SGST to "SGST",
            IGST to "IGST",
        )
    }
}

/*
 * Turns a reason code into a readable label: twelve known codes get fixed English text, null stays
 * null, and any other code is shown with its underscores replaced by spaces.
 */
package com.norvorix.feature.expenses.data

fun itcReasonLabel(reason: String?): String? = when (reason) {
    "out_of_state_no_registration" -> "Out-of-state supply where the company has no GST registration"
    "buyer_gstin_missing" -> "Bill does not show the company GSTIN"
    "invalid_supplier_gstin" -> "Supplier GSTIN invalid"
    "no_supplier_gstin" -> "Supplier GSTIN missing"
    "rcm" -> "Reverse charge: pay the tax, then claim"
    "eligible" -> "Eligible (pending GSTR-2B)"
    "personal" -> "Personal (non-reimbursable) expense"
    "no_tax" -> "No GST charged on the bill"
    "wrong_buyer_gstin" -> "Bill shows a different buyer GSTIN"
    "eligible_other_registration" -> "Eligible in another registration of the company"
    "rule_none" -> "No GST credit for this expense type"
    "blocked_17_5" -> "Blocked credit under Section 17(5)"
    // A null reason yields null rather than text, while an unknown code such as "late_filing"
    // falls to the else branch and becomes "late filing".
    null -> null
    else -> reason.replace('_', ' ')
}

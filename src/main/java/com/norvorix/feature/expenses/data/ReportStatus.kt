/*
 * Holds the status strings of an expense report, groups them into editable and processable sets,
 * and turns any status into a display label.
 */
package com.norvorix.feature.expenses.data

/** Expense-report status constants. */
object ReportStatus {
    const val DRAFT = "draft"
    const val SUBMITTED = "submitted"
    const val SENT_BACK = "sent_back"
    const val APPROVED = "approved"
    const val APPROVED_FOR_PAYMENT = "approved_for_payment"
    const val REJECTED = "rejected"
    const val RECALLED = "recalled"
    const val PROCESSING = "processing"
    const val PAID = "paid"

    /** Statuses that can still be edited. */
    val EDITABLE: Set<String> = setOf(DRAFT, SENT_BACK, RECALLED)

    /** Statuses that can be processed. */
    val PROCESSABLE: Set<String> = setOf(APPROVED, PROCESSING)

    /**
     * Five statuses get fixed labels; any other string has underscores replaced by spaces and its
     * first character upper-cased, so "rejected" becomes "Rejected" and an unknown "on_hold"
     * becomes "On hold".
     */
    fun label(s: String): String = when (s) {
        SUBMITTED -> "Pending approval"
        PROCESSING -> "Finance processing"
        SENT_BACK -> "Sent back"
        APPROVED_FOR_PAYMENT -> "Approved for payment"
        APPROVED -> "Approved — awaiting finance"
        else -> s.replace('_', ' ').replaceFirstChar { it.uppercase() }
    }
}

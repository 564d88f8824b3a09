package com.norvorix.feature.expenses.local

import com.norvorix.feature.expenses.data.EntryInput
import com.norvorix.feature.expenses.data.ReportInput
import kotlinx.serialization.Serializable

/**
 * A queued expenses write operation. [type] is one of the op type constants in the companion;
 * [state] defaults to [WAITING].
 */
@Serializable
data class ExpenseOp(
    val clientId: String,
    val type: String,
    val createdAt: String,
    val companyId: String? = null,
    val label: String = "",
    val reportRef: String? = null,
    // CREATE_REPORT carries the report; ADD_ENTRY carries its entry.
    val report: ReportInput? = null,
    val entry: EntryInput? = null,
    // UPLOAD_RECEIPT carries the receipt id and a reference to its owning entry.
    val receiptId: String? = null,
    val entryRef: String? = null,
    // DECIDE carries the subject and the decision.
    val subjectType: String? = null,
    val subjectId: String? = null,
    val verdict: String? = null,
    val comment: String? = null,
    val attempts: Int = 0,
    val state: String = WAITING,
    val lastError: String? = null,
) {
    companion object {
        /**
         * These strings are written into [type] when an op is serialized, so changing one would
         * leave already serialized ops holding the old value, which no longer matches.
         */
        const val CREATE_REPORT = "create_report"
        const val ADD_ENTRY = "add_entry"
        const val UPLOAD_RECEIPT = "upload_receipt"
        const val DECIDE = "decide"

        /**
         * [state] is a plain String, so decoding does not limit it to these two values.
         */
        const val WAITING = "waiting"
        const val FAILED = "failed"

        /** Id prefix for locally queued ops. */
        const val LOCAL = "local:"
    }
}

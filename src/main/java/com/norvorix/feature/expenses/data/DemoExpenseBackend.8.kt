package com.norvorix.feature.expenses.data

import com.norvorix.core.data.remote.ApiException
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** In-memory [ExpenseBackend] that works on demo reports. */
class DemoExpenseBackend : ExpenseBackend {

    /** Mutable holder for one demo report and its children. */
    private data class DemoReport(
        var row: ReportRow,
        val entries: MutableList<EntryRow>,
        val receipts: MutableList<Receipt> = mutableListOf(),
        val approvals: MutableList<ApprovalRow> = mutableListOf(),
        val actions: MutableList<ActionRow> = mutableListOf(),
    )

    override suspend fun adjust(id: String, body: AdjustInput) {
        val report = find(id)
        /**
         * Status is checked before the entry lookup, so a report outside finance yields 409 even
         * for an unknown entry.
         */
        if (report.row.status !in ReportStatus.PROCESSABLE) {
            throw ApiException(409, "conflict", "The report is not with finance")
        }
        val entry = report.entries.firstOrNull { it.id == body.entryId }
            ?: throw ApiException(404, "not_found", "Expense entry not found")
        /**
         * An amount equal to the claim is accepted; only a larger one fails.
         */
        if (body.approvedAmount > entry.amountInr) {
            throw ApiException(422, "validation_failed", "The approved amount cannot exceed the claimed amount")
        }
        report.entries.replaceAll {
            if (it.id == body.entryId) it.copy(approvedAmount = body.approvedAmount, reason = body.reason) else it
        }
        report.row = report.row.copy(status = "processing")
        report.actions.add(ActionRow(newId(), "adjust", null, null, "Neha Kulkarni", body.reason, null, now()))
    }

    override suspend fun approvePayment(id: String, comment: String?) {
        pause()
        val report = find(id)
        if (report.row.status !in ReportStatus.PROCESSABLE) {
            throw ApiException(409, "conflict", "The report is not with finance")
        }
        report.row = report.row.copy(
            status = "approved_for_payment",
            voucherId = "v-${12 + reports.indexOf(report) + 1}",
            updatedAt = now(),
        )
        report.actions.add(ActionRow(newId(), "approve_payment", "processing", "approved_for_payment", "Neha Kulkarni", comment, null, now()))
        // Reads voucherId after the row was replaced above, so the payload carries the new
        // voucher.
        report.actions.add(ActionRow(newId(), "post", null, null, "Neha Kulkarni", null, payload = buildJsonObject { put("voucherId", JsonPrimitive(report.row.voucherId)) }, now()))
    }

    override suspend fun financeDecline(id: String, verdict: String, comment: String) {
        val report = find(id)
        report.row = report.row.copy(
            status = if (verdict == "reject") "rejected" else "sent_back",
        )
    }

    override suspend fun bulkApprovePayment(ids: List<String>): BulkResult {
        // Ids are processed in order, and a failure is recorded with its message without stopping
        // the rest. An empty list gives approved = 0.
        val results = ids.map { id ->
            runCatching { approvePayment(id, null) }
                .fold({ BulkResultRow(id, true) }, { BulkResultRow(id, false, it.message) })
        }
        return BulkResult(approved = results.count { it.ok }, results = results)
    }

    override suspend fun financeTravelQueue(): List<TravelInboxRow> = emptyList()

    override suspend fun financeDecideTravel(type: String, id: String, verdict: String, comment: String): String = "approved"

    override suspend fun postings(reportIds: List<String>): List<PostingView> = emptyList()

}

package com.norvorix.feature.expenses.data

import com.norvorix.core.data.remote.ApiException
import com.norvorix.core.data.remote.appJson

class DemoExpenseBackend : ExpenseBackend {

    private val reports = mutableListOf<DemoReport>()

    override suspend fun submit(reportId: String, comment: String): ReportRow {
        pause()
        val r = find(reportId)
        editable(r)
        if (r.entries.isEmpty()) throw ApiException(422, "validation_failed", "Add at least one expense before submitting")

        // Hard violations and missing justifications both block submission.
        val d = detail(r)
        val blockers = d.entries.flatMap { e ->
            val hard = e.violations.filter { it.severity == "hard" }
                .map { Blocker(e.id, it.code, it.message) }
            val just = if (e.needsJustification)
                // Relies on needsJustification implying at least one violation with justify ==
                // true; otherwise first throws NoSuchElementException.
                listOf(Blocker(e.id, "justification_required", "Justify: " + e.violations.first { it.justify == true }.message))
            else emptyList()
            hard + just
        }
        if (blockers.isNotEmpty()) {
            throw ApiException(422, "policy_violation", blockers.joinToString("; ") { it.message },
                appJson.encodeToJsonElement(BlockerDetails.serializer(), BlockerDetails(blockers)))
        }

        r.row = r.row.copy(status = "submitted", submittedAt = now())
        // The new step's round is one past the highest existing round, so a resubmission starts a
        // fresh round: rounds 1 and 2 present gives 3, none gives 1.
        val level = (r.approvals.maxOfOrNull { it.round } ?: 0) + 1
        r.approvals += ApprovalRow(newId(), level, 1, "manager", "Manager", "e9", "Vikram Rao", "pending")
        r.actions += ActionRow(newId(), "submit", r.row.status, "submitted", "Asha Verma", comment, null, now())
        return r.row
    }

    override suspend fun recall(reportId: String): ReportRow {
        val r = find(reportId)
        if (r.row.status != "submitted") throw ApiException(409, "conflict", "Only a report waiting for approval can be recalled")
        r.row = r.row.copy(status = "recalled")
        // Only pending steps are cancelled; decided steps keep their outcome.
        r.approvals.replaceAll { if (it.status == "pending") it.copy(status = "cancelled") else it }
        return r.row
    }

    override suspend fun approvals(): List<InboxRow> {
        pause()
        // Submitted reports with a pending step assigned to the demo approver "e1".
        return reports.filter { it.row.status == "submitted" && it.approvals.any { a -> a.status == "pending" && a.approverEmployeeId == "e1" } }
            .map { r ->
                recalc(r)
                // Info-severity flags are not counted.
                val flagCount = r.row.riskFlags.count { it.severity != "info" }
                InboxRow(r.row.id, r.row.number, r.row.name, r.row.employeeName, r.row.employeeCode,
                    r.row.totalClaimed, r.row.totalApproved, r.row.submittedAt, "Manager", null, flagCount)
            }
    }

    override suspend fun approval(reportId: String): ReportDetail = report(reportId)

    override suspend fun decide(reportId: String, verdict: String, comment: String) {
        pause()
        val r = find(reportId)
        // Any verdict other than approve or send-back is treated as a rejection.
        val to = when (verdict) { "approve" -> "approved"; "send-back" -> "sent_back"; else -> "rejected" }
        r.approvals.replaceAll { if (it.status == "pending") it.copy(status = if (to == "approved") "approved" else to, decidedBy = "Asha Verma", decidedAt = now(), comment = comment) else it }
        r.row = r.row.copy(status = to)
        // The action type uses underscores, so "send-back" is recorded as "send_back".
        r.actions += ActionRow(newId(), verdict.replace('-', '_'), "submitted", to, "Asha Verma", comment, null, now())
    }

    override suspend fun bulkApprove(ids: List<String>, comment: String): BulkResult {
        // Ids are decided one by one; an exception stops the loop, leaves earlier ids approved and
        // returns no BulkResult.
        ids.forEach { decide(it, "approve", comment) }
        return BulkResult(ids.size, ids.map { BulkResultRow(it, true) })
    }

}

package com.norvorix.feature.expenses.data

import com.norvorix.core.Dates
import com.norvorix.core.data.remote.ApiException
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.delay

class DemoExpenseBackend(
    private val types: List<ExpenseTypeLite>,
    private val cfg: ExpenseConfig,
    private val reports: MutableList<DemoReport>,
) : ExpenseBackend {

    private val today: LocalDate get() = Dates.today()
    private fun day(minus: Long): String = today.minusDays(minus).toString()
    private fun now(): String = Instant.now().toString()
    /**
     * Keeps only the first 8 characters of the UUID, all from its first hex group.
     */
    private fun newId(): String = UUID.randomUUID().toString().take(8)

    private suspend fun pause() = delay(200)

    // Builds an entry of the given expense type; ITC is only counted when [itc] is "eligible".
    private fun entry(
        id: String, type: String, date: String, merchant: String, amount: Long,
        gst: Triple<Long, Long, Long> = Triple(0, 0, 0),
        gstin: String? = null, invoice: String? = null,
        violations: List<Violation> = emptyList(), receipts: List<Receipt> = emptyList(),
        pay: String = "out_of_pocket", items: List<EntryRow> = emptyList(), itc: String? = null,
    ): EntryRow {
        // Throws NoSuchElementException when no loaded type has this id, so every type id passed
        // here must exist in types.
        val t = types.first { it.id == type }
        val gstTotal = gst.first + gst.second + gst.third
        // Net amount is only set when some GST is given; 1180 with GST 90+90+0 gives 1000. Any
        // non-null itc other than "eligible" is marked "blocked", and only eligible entries count
        // their GST as ITC.
        return EntryRow(
            id, null, null, type, t.code, t.name, date, merchant, null, gstin, null, invoice,
            null, null, null, null, amount, 0.0, null, amount, if (gstTotal > 0) amount - gstTotal else null,
            gst.first, gst.second, gst.third, 0, pay, false, null, null, null, if (itc == "eligible") "eligible" else (if (itc != null) "blocked" else null), itc, null,
            if (itc == "eligible") gstTotal else 0, null, violations, null, null, null, null, receipts, items, null, null, null,
        )
    }

    /**
     * Approved and out-of-pocket totals fall back to amountInr when an entry has no approved
     * amount; out-of-pocket also subtracts the personal portion.
     */
    private fun recalc(r: DemoReport) {
        val total = r.entries.sumOf { it.amountInr }
        r.row = r.row.copy(
            totalInr = total,
            approvedInr = r.entries.sumOf { it.approvedAmount ?: it.amountInr },
            outOfPocketInr = r.entries.filter { it.paymentType == "out_of_pocket" }
                .sumOf { (it.approvedAmount ?: it.amountInr) - it.personalPortion },
            itcInr = r.entries.sumOf { it.itcAmount },
        )
    }

    private fun find(id: String) = reports.firstOrNull { it.row.id == id }
        ?: throw ApiException(404, "not_found", "Expense report not found")

    private fun detail(r: DemoReport): ReportDetail {
        // Totals are refreshed before the row is returned, so the detail always matches the
        // current entries.
        recalc(r)
        val withReceipts = r.entries.map { e ->
            e.copy(receipts = e.receipts + r.receipts.filter { it.entryId == e.id })
        }
        return ReportDetail(
            row = r.row,
            employee = ReportEmployee(r.row.employeeId, r.row.employeeCode, r.row.employeeName, "Finance"),
            policy = NamedRef("p1", "Standard travel policy"),
            entries = withReceipts,
            unassignedReceipts = r.receipts.filter { it.entryId == null },
            approvals = r.approvals,
            actions = r.actions,
        )
    }

    // Reports belonging to demo employee e1.
    private fun mine() = reports.filter { it.row.employeeId == "e1" }

    override suspend fun config(): ExpenseConfig { pause(); return cfg }

    override suspend fun reports(status: String?): List<ReportRow> {
        pause(); return mine().map { recalc(it); it.row }
    }

    override suspend fun createReport(body: ReportInput): ReportRow {
        pause()
        val r = DemoReport(
            ReportRow(
                id = newId(), code = "EXP-%04d".format(reports.size + 46), name = body.name, status = "draft",
                employeeId = "e1", employeeName = "Asha Verma", employeeCode = "EMP-014",
                startDate = body.startDate, endDate = body.endDate,
                createdAt = now(), purpose = body.purpose,
            ),
            mutableListOf(),
        )
        // Inserted at the front so the newest report lists first.
        reports.add(0, r); return r.row
    }

    override suspend fun report(id: String): ReportDetail { pause(); return detail(find(id)) }

    override suspend fun updateReport(id: String, body: ReportInput): ReportRow {
        val r = find(id); r.row = r.row.copy(name = body.name, startDate = body.startDate, endDate = body.endDate, purpose = body.purpose, costCentre = body.costCentreId); return r.row
    }

    /**
     * An unknown id throws the 404 from find instead of silently doing nothing.
     */
    override suspend fun deleteReport(id: String) { reports.remove(find(id)) }
}

/*
 * Serves the expense, card, travel, advance and allowance calls of the app from in-memory lists,
 * so demo mode works with no server. The init block builds sample reports, card transactions,
 * trips, advances, a travel inbox, vehicles and GPS trips, with dates counted back from today.
 * Reads go through recalc, so report totals always reflect the current entries. New entries pass
 * through toRow, which prices mileage and attaches policy violations. submit then turns those
 * violations into blockers. Status checks in editable, recall, startProcessing, adjust and
 * approvePayment enforce the order draft → submitted → approved → processing →
 * approved_for_payment. Many methods call pause first, so callers see a delay.
 */
package com.norvorix.feature.expenses.data

import com.norvorix.core.Dates
import com.norvorix.core.Money
import com.norvorix.core.data.remote.ApiException
import com.norvorix.core.data.remote.FileDownload
import com.norvorix.core.data.remote.appJson
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import kotlin.math.roundToLong
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * In-memory [ExpenseBackend] seeded with sample data for demo mode. Report totals are
 * recomputed from their entries once the sample reports are built.
 */
class DemoExpenseBackend : ExpenseBackend {

    /**
     * Amounts are in paise, so 50_000L is ₹500.00. This matches the "Receipt required above
     * ₹500.00" text on en3. Mileage and per diem set no limit and are marked by kind
     * instead.
     */
    private val types = listOf(
        ExpenseTypeLite("t-air", "AIR", "Airfare", "Travel"),
        ExpenseTypeLite("t-taxi", "TAXI", "Taxi / Cab", "Travel", receiptRequiredAbove = 50_000L),
        ExpenseTypeLite("t-hotel", "HOTEL", "Hotel", "Travel", receiptRequiredAbove = 0L),
        ExpenseTypeLite("t-meal", "MEAL", "Meals – Individual", "Meals", receiptRequiredAbove = 50_000L),
        ExpenseTypeLite("t-ent", "ENT", "Business Meals / Entertainment", "Meals", receiptRequiredAbove = 0L, attendeesRequired = true),
        ExpenseTypeLite("t-local", "LOCAL", "Local Conveyance", "Travel", receiptRequiredAbove = 100_000L),
        ExpenseTypeLite("t-phone", "PHONE", "Telephone / Internet", "Office"),
        ExpenseTypeLite("t-misc", "MISC", "Miscellaneous", "Other", receiptRequiredAbove = 50_000L),
        ExpenseTypeLite("t-mileage", "MILEAGE", "Mileage", "Vehicle", kind = "mileage"),
        ExpenseTypeLite("t-perdiem", "PERDIEM", "Per Diem", "Travel", kind = "per_diem", taxTreatment = "exempt_allowance"),
    )

    /**
     * Returned as-is by config() and lookups(). Its employee list also resolves attendee names in
     * toRow. me points at e1, the same id that mine(), createReport and the approval inbox treat
     * as the current user.
     */
    private val cfg = ExpenseConfig(
        edition = "full",
        company = CompanyLite("c1", "Northwind Demo Pvt Ltd", "27AAACC1234F1Z8", "27"),
        types = types,
        costCentres = listOf(
            NamedRef("cc-sales", "Sales West"),
            NamedRef("cc-ops", "Operations"),
            NamedRef("cc-fin", "Finance"),
        ),
        employees = listOf(
            EmployeeLite("e1", "EMP-014", "Asha Verma", "Finance"),
            EmployeeLite("e2", "EMP-021", "Rohan Mehta", "Sales"),
            EmployeeLite("e3", "EMP-033", "Priya Nair", "Operations"),
        ),
        cities = listOf(
            CityTierRow("Mumbai", 1, "27"),
            CityTierRow("Pune", 1, "27"),
            CityTierRow("Bengaluru", 1, "29"),
            CityTierRow("Jaipur", 2, "08"),
        ),
        me = MeRef("e1"),
    )

    /** Mutable holder for one demo report and its children. */
    private data class DemoReport(
        var row: ReportRow,
        val entries: MutableList<EntryRow> = mutableListOf(),
        val receipts: MutableList<Receipt> = mutableListOf(),
        val approvals: MutableList<ApprovalRow> = mutableListOf(),
        val actions: MutableList<ActionRow> = mutableListOf(),
    )

    /**
     * Newest first, because createReport inserts at index 0. Every report method reaches its item
     * through find, so an unknown id becomes a 404 ApiException.
     */
    private val reports: MutableList<DemoReport>

    /**
     * A transaction is listed by cards() while its state is "unreported" or "unassigned". addEntry
     * and matchCardTxn switch it to "draft" and record the linked entry and report.
     */
    private val cardTxns: MutableList<CardTxn>

    /**
     * createTravel prepends to this list, and the list size feeds the next TR number.
     */
    private val trips: MutableList<TripDetail>
    /**
     * travelConfig sums the outstanding field of every row here to build the balance shown to the
     * user.
     */
    private val advanceList: MutableList<AdvanceRow>
    /**
     * Its size is reported as the waiting count. decideTravel removes a row once it is decided.
     */
    private val travelInbox: MutableList<TravelInboxRow>
    /**
     * Looked up by id in mileageAmount and preview. When no id matches, both fall back to 1,200
     * paise per km.
     */
    private val vehicles: List<VehicleOption>
    /**
     * Read by mileageAmount for the "gps" distance source and by allowanceOptions. uploadTrip
     * prepends new trips.
     */
    private val demoTrips: MutableList<TripOption>

    /**
     * Kotlin runs property initialisers and init blocks in declaration order. types and cfg sit
     * above this block because entry() reads types while the seed reports are built. day(n) gives
     * n days before today, and a negative n gives a future date.
     */
    init {
        // r1 is a draft that cannot be submitted as seeded: en3 carries a hard missing_receipt
        // violation, and en2 carries a soft one that must be justified. The other reports start
        // already submitted or further along, so the approval and finance screens have data.
        reports = mutableListOf(
            DemoReport(
                row = ReportRow("r1", "EXP-0042", "Client visit — Pune", "draft", "e1", "Asha Verma", "EMP-014",
                    day(6), day(4), createdAt = now(), purpose = "Quarterly review with Shree Logistics"),
                entries = mutableListOf(
                    entry("en1", "t-taxi", day(6), "Uber", 45_600, receipts = listOf(Receipt("rc1", "en1", "uber-receipt.jpg", "image/jpeg", 182_000, "a1"))),
                    entry("en2", "t-hotel", day(5), "Hotel Sunshine Pvt Ltd", 708_000, Triple(54_000L, 54_000L, 0L),
                        gstin = "27AAACS1234F1ZS", invoice = "HS/2026/0091",
                        violations = listOf(Violation("limit_night", "soft",
                            "Hotel exceeds the tier 1 limit of ₹6,000.00 per night", justify = true)),
                        receipts = listOf(Receipt("rc2", "en2", "hotel-folio.pdf", "application/pdf", 240_000, "a2")),
                        itc = "eligible",
                        items = listOf(
                            entry("en2a", "t-hotel", day(5), "Hotel Sunshine Pvt Ltd", 600_000, Triple(54_000L, 54_000L, 0L))
                                .copy(parentId = "en2", description = "Room"),
                            entry("en2b", "t-meal", day(5), "Hotel Sunshine Pvt Ltd", 108_000)
                                .copy(parentId = "en2", description = "Minibar", personal = true),
                        )),
                    entry("en3", "t-meal", day(4), "Vaishali Restaurant", 84_000, Triple(2_000L, 2_000L, 0L), gstin = "27AABCV9876K1ZH", invoice = "B-5521",
                        violations = listOf(Violation("missing_receipt", "hard", "Receipt required above ₹500.00")),
                        itc = "blocked_17_5"),
                ),
            ),
            DemoReport(
                row = ReportRow("r2", "EXP-0039", "Mumbai sales conference", "submitted", "e1", "Asha Verma", "EMP-014",
                    day(20), day(18), submittedAt = day(15), createdAt = day(21)),
                entries = mutableListOf(entry("en4", "t-air", day(20), "IndiGo", 1_245_000, Triple(0L, 0L, 59_300L), gstin = "27AABCI1234F1Z1",
                    invoice = "6E-7781", itc = "eligible")),
                approvals = mutableListOf(ApprovalRow("ap1", 1, 1, "manager", "Manager", "e9", "Vikram Rao", "pending")),
            ),
            DemoReport(
                row = ReportRow("r3", "EXP-0031", "September local travel", "approved_for_payment", "e1", "Asha Verma", "EMP-014",
                    day(40), day(30), submittedAt = day(28), voucherId = "v-12", createdAt = day(41), exportedAt = day(20)),
                entries = mutableListOf(entry("en5", "t-local", day(35), "Metro / auto", 62_000)),
                approvals = mutableListOf(ApprovalRow("ap2", 1, 1, "manager", "Manager", "e9", "Vikram Rao", "approved",
                    "Vikram Rao", actedAt = day(26))),
                actions = mutableListOf(ActionRow("ac1", "post", actorName = "Finance",
                    data = buildJsonObject { put("voucherId", "v-12") }, at = day(20))),
            ),
            DemoReport(
                row = ReportRow("r4", "EXP-0044", "Dealer meet — Jaipur", "submitted", "e2", "Rohan Mehta", "EMP-021",
                    day(9), day(7), submittedAt = day(2), createdAt = day(10),
                    riskFlags = listOf(RiskFlag("weekend", "info", "Expense on a Sunday"),
                        RiskFlag("duplicate_suspect", "soft", "Same date, amount and merchant already claimed", "en7"))),
                entries = mutableListOf(
                    entry("en6", "t-hotel", day(8), "Hotel Pearl Palace", 450_000, Triple(0L, 0L, 48_200L), gstin = "08AABCP4321Q1Z5", invoice = "PP-118",
                        itc = "out_of_state_no_registration",
                        receipts = listOf(Receipt("rc6", "en6", "pearl.jpg", "image/jpeg", 320_000, "a6"))),
                    entry("en7", "t-ent", day(7), "Spice Court", 360_000, Triple(9_000L, 9_000L, 0L), gstin = "08AAFCS1111B1Z3", invoice = "SC-20",
                        violations = listOf(Violation("duplicate_suspect", "soft", "Same date, amount and merchant already claimed", otherEntryId = "en9", justify = true)),
                        itc = "blocked_17_5").copy(justification = "Two separate dealer dinners"),
                ),
                approvals = mutableListOf(ApprovalRow("ap4", 1, 1, "manager", "Manager", "e1", "Asha Verma", "pending")),
            ),
            DemoReport(
                row = ReportRow("r5", "EXP-0045", "Site inspection — Nashik", "submitted", "e3", "Priya Nair", "EMP-033",
                    day(5), day(5), submittedAt = day(1), createdAt = day(6)),
                entries = mutableListOf(entry("en8", "t-mileage", day(5), "Mileage: Pune → Nashik", 252_000)),
                approvals = mutableListOf(ApprovalRow("ap5", 1, 1, "manager", "Manager", "e1", "Asha Verma", "pending")),
            ),
            DemoReport(
                row = ReportRow("r6", "EXP-0037", "Training — Bengaluru", "approved", "e3", "Priya Nair", "EMP-033",
                    day(25), day(23), submittedAt = day(12), createdAt = day(26),
                    riskFlags = listOf(RiskFlag("round_amount", "info", "Round amount (a multiple of ₹500)"))),
                entries = mutableListOf(
                    entry("en10", "t-air", day(25), "Akasa Air", 685_000, Triple(0L, 0L, 32_600L), gstin = "29AAJCA1234B1Z5", invoice = "QP-551",
                        itc = "eligible",
                        receipts = listOf(Receipt("rc10", "en10", "boarding.pdf", "application/pdf", 110_000, "a10"))),
                    entry("en11", "t-hotel", day(24), "Lemon Tree Hotels", 1_000_000, Triple(0L, 0L, 107_100L), gstin = "29AACCL5678C1ZB", invoice = "LT-9981",
                        itc = "eligible_other_registration",
                        receipts = listOf(Receipt("rc11", "en11", "folio.jpg", "image/jpeg", 410_000, "a11"))),
                ),
                approvals = mutableListOf(ApprovalRow("ap6", 1, 1, "manager", "Manager", "e1", "Asha Verma", "approved",
                    "Asha Verma", actedAt = day(10))),
            ),
        )
        // Seeds set no totals, so each report is recalculated once here. For r1: claimed is 45_600
        // + 708_000 + 84_000 = 837_600. ITC is 108_000, from en2 alone, because en3's
        // "blocked_17_5" counts zero.
        reports.forEach { recalc(it) }

        // ct2 matches en1 in r1 on date and amount (45_600), so the UI has a suggested match to
        // offer. ct1 and ct3 are unmatched.
        cardTxns = mutableListOf(
            CardTxn("ct1", "HDFC Corporate", "company", day(3), "MAKEMYTRIP", "4722", "Travel agency", 1_850_000,
                last4 = "4417", suggestedTypeId = "t-air", suggestedTypeName = "Airfare", state = "unreported", ageDays = 3),
            CardTxn("ct2", "HDFC Corporate", "company", day(6), "UBER INDIA", "4121", "Taxi", 45_600,
                last4 = "4417", suggestedTypeId = "t-taxi", suggestedTypeName = "Taxi / Cab", state = "unreported", ageDays = 6,
                matches = listOf(CardMatch("en1", "r1", "EXP-0042", "Client visit — Pune", day(6), 45_600, "Uber"))),
            CardTxn("ct3", "HDFC Corporate", "company", day(12), "STARBUCKS PUNE", "5814", "Restaurants", 64_000,
                last4 = "4417", suggestedTypeId = "t-meal", suggestedTypeName = "Meals – Individual", state = "unreported", ageDays = 12),
        )

        // tr1 carries issued advance ad1, which also appears in advanceList. The two copies are
        // separate objects and are never kept in step.
        trips = mutableListOf(
            TripDetail(
                request = TripRequest(
                    id = "tr1", number = "TR-0012", employeeId = "e1",
                    name = "Bengaluru partner workshop", purpose = "Workshop with the payments partner",
                    fromCity = "Mumbai", toCity = "Bengaluru", toTier = 1,
                    startDate = day(-8), endDate = day(-10), travelMode = "air",
                    totalEstimate = 4_150_000, status = "approved",
                    submittedAt = day(3), approvedAt = day(2),
                ),
                estimates = listOf(
                    EstimateLine("es1", "airfare", "Tickets (air / rail)", amount = 1_600_000),
                    EstimateLine("es2", "hotel", "Hotel", amount = 1_800_000, quantity = 2),
                    EstimateLine("es3", "per_diem", "Per diem / meals", amount = 450_000, quantity = 3),
                    EstimateLine("es4", "local_conveyance", "Local conveyance", amount = 300_000),
                ),
                approvals = listOf(StepRow("ts1", kind = "manager", name = "Manager", approverName = "Vikram Rao",
                    actedByName = "Vikram Rao", status = "approved")),
                advance = AdvanceRow("ad1", "ADV-0007", "e1", travelRequestId = "tr1",
                    purpose = "Bengaluru partner workshop", amount = 1_000_000,
                    status = "issued", issuedDate = day(1), issuedAmount = 1_000_000,
                    outstanding = 1_000_000),
            ),
        )

        // travelConfig's outstanding balance is built from these rows. ad1 contributes 1_000_000,
        // and ad2 is already settled.
        advanceList = mutableListOf(
            AdvanceRow("ad1", "ADV-0007", "e1", travelRequestId = "tr1", travelNumber = "TR-0012", purpose = "Bengaluru partner workshop",
                amount = 1_000_000, status = "issued", issuedDate = day(1), issuedAmount = 1_000_000,
                outstanding = 1_000_000),
            AdvanceRow("ad2", "ADV-0004", "e1", purpose = "Trade fair stall deposit", amount = 2_500_000,
                status = "settled", issuedDate = day(70), issuedAmount = 2_500_000, repaidAmount = 2_500_000),
        )
        // One row of each type. travelApproval builds its detail from the type argument, and both
        // rows use it.
        travelInbox = mutableListOf(
            TravelInboxRow("travel", "tr9", "TR-0015", "Hyderabad customer onboarding", "Rohan Mehta", "EMP-021",
                3_800_000, 1_500_000, "Mumbai → Hyderabad", day(-4), day(-6), day(1), "Manager"),
            TravelInboxRow("advance", "ad9", "ADV-0010", "Exhibition booth materials", "Priya Nair", "EMP-033",
                1_200_000, 1_200_000, null, day(-3), null, day(0), "Manager"),
        )
        // Rates are paise per km: 400 is ₹4.00 per km, and 150 is ₹1.50 per km for the two-wheeler.
        vehicles = listOf(
            VehicleOption("v-car", "CAR", "Car (own)", ratePerKm = 400),
            VehicleOption("v-tw", "TW", "Two-wheeler (own)", category = "two_wheeler", ratePerKm = 150),
        )
        // Seeds a single GPS trip. A mileage entry whose distanceSource is "gps" and whose
        // gpsTripId is "gt1" takes its kilometres from here.
        demoTrips = mutableListOf(
            TripOption("gt1", "${day(2)}T09:12:00+05:30", "${day(2)}T10:05:00+05:30",
                23.4, 23.1, pointCount = 412,
                fromLabel = "Baner, Pune", toLabel = "Hinjewadi Phase 2",
                device = "Pixel 8"),
        )
    }

    /**
     * A getter, so Dates.today() is read on every use and never cached.
     */
    private val today: LocalDate get() = Dates.today()
    /**
     * LocalDate.toString gives ISO yyyy-MM-dd, so day(6) is the date six days ago as text.
     */
    private fun day(minus: Long): String = today.minusDays(minus).toString()
    /**
     * Instant.toString is ISO-8601 in UTC, for example 2000-01-01T00:00:00Z in form.
     */
    private fun now(): String = Instant.now().toString()
    /**
     * Keeps only the first 8 characters of a random UUID string, so ids are short hex-and-dash
     * text.
     */
    private fun newId(): String = UUID.randomUUID().toString().take(8)

    /**
     * Suspends the calling coroutine for 200 ms without blocking a thread, so callers see the kind
     * of delay a network call would give.
     */
    private suspend fun pause() = delay(200)

    // Builds an entry of the given expense type; ITC is only counted when [itc] is "eligible".
    private fun entry(
        id: String, type: String, date: String, merchant: String, amount: Long,
        gst: Triple<Long, Long, Long> = Triple(0, 0, 0),
        gstin: String? = null, invoice: String? = null,
        violations: List<Violation> = emptyList(), receipts: List<Receipt> = emptyList(),
        pay: String = "out_of_pocket", items: List<EntryRow> = emptyList(), itc: String? = null,
    ): EntryRow {
        // first throws NoSuchElementException when no type has this id. Only the seed data calls
        // entry(), with ids from types.
        val t = types.first { it.id == type }
        // Total GST is CGST + SGST + IGST. For en2, 54_000 + 54_000 + 0 = 108_000.
        val gstTotal = gst.first + gst.second + gst.third
        // taxableValue is set only when GST is present: for en2, 708_000 − 108_000 = 600_000. Any
        // itc other than "eligible" becomes status "blocked", while itcReason keeps the raw code.
        // A null itc leaves both unset.
        return EntryRow(
            id, expenseTypeId = type, typeCode = t.code, typeName = t.name, date = date, merchant = merchant,
            supplierGstin = gstin, invoiceNo = invoice, amount = amount, amountInr = amount,
            taxableValue = if (gstTotal > 0) amount - gstTotal else null,
            cgst = gst.first, sgst = gst.second, igst = gst.third, paymentType = pay,
            itcStatus = if (itc == "eligible") "eligible" else (if (itc != null) "blocked" else null), itcReason = itc,
            itcAmount = if (itc == "eligible") gstTotal else 0, violations = violations, receipts = receipts, itemisations = items,
        )
    }

    /**
     * approvedAmount falls back to the claimed amountInr when finance has not adjusted the entry.
     * Reimbursable counts only out_of_pocket entries and subtracts each one's personalPortion, so
     * company-card spend never adds to what is paid back. Called from init, detail, reports,
     * approvals and financeReports, so totals follow any change to entries.
     */
    private fun recalc(r: DemoReport) {
        val total = r.entries.sumOf { it.amountInr }
        r.row = r.row.copy(
            totalClaimed = total,
            totalApproved = r.entries.sumOf { it.approvedAmount ?: it.amountInr },
            totalReimbursable = r.entries.filter { it.paymentType == "out_of_pocket" }
                .sumOf { (it.approvedAmount ?: it.amountInr) - it.personalPortion },
            totalItc = r.entries.sumOf { it.itcAmount },
        )
    }

    /**
     * Throws ApiException 404 rather than returning null. Callers can therefore use the result
     * directly, and an unknown id ends the request.
     */
    private fun find(id: String) = reports.firstOrNull { it.row.id == id }
        ?: throw ApiException(404, "not_found", "Expense report not found")

    /**
     * Recalculates first, so the returned row carries current totals. Report-level receipts are
     * merged into the entry whose id they name, added after the receipts the entry already holds.
     * Receipts with a null entryId are listed as unattached. The employee department and the
     * policy are fixed values.
     */
    private fun detail(r: DemoReport): ReportDetail {
        recalc(r)
        val withReceipts = r.entries.map { e ->
            e.copy(receipts = e.receipts + r.receipts.filter { it.entryId == e.id })
        }
        return ReportDetail(
            report = r.row,
            employee = ReportEmployee(r.row.employeeId, r.row.employeeCode, r.row.employeeName, "Finance"),
            policy = NamedRef("p1", "Standard travel policy"),
            entries = withReceipts,
            unattachedReceipts = r.receipts.filter { it.entryId == null },
            approvals = r.approvals,
            actions = r.actions,
        )
    }

    // Reports belonging to demo employee e1.
    private fun mine() = reports.filter { it.row.employeeId == "e1" }

    /**
     * Returns the same ExpenseConfig instance on every call.
     */
    override suspend fun config(): ExpenseConfig { pause(); return cfg }

    /**
     * Returns every report of e1 whatever status is passed, with totals refreshed through recalc.
     */
    override suspend fun reports(status: String?): List<ReportRow> {
        pause(); return mine().map { recalc(it); it.row }
    }

    /**
     * The number grows with the list size. With the six seed reports, the first new report becomes
     * EXP-0052. The owner is always e1 and the status is always DRAFT.
     */
    override suspend fun createReport(body: ReportInput): ReportRow {
        pause()
        val r = DemoReport(
            ReportRow(
                id = newId(), number = "EXP-%04d".format(reports.size + 46), name = body.name, status = ReportStatus.DRAFT,
                employeeId = "e1", employeeName = "Asha Verma", employeeCode = "EMP-014",
                startDate = body.startDate, endDate = body.endDate,
                createdAt = now(), purpose = body.purpose,
            ),
            mutableListOf(),
        )
        // Inserted at the front so the newest report comes first in reports() and
        // financeReports().
        reports.add(0, r); return r.row
    }

    /**
     * detail() recalculates totals and merges receipts before the report is returned.
     */
    override suspend fun report(id: String): ReportDetail { pause(); return detail(find(id)) }

    /**
     * Overwrites name, dates, purpose and cost centre, and keeps every other field of the row,
     * including status and totals.
     */
    override suspend fun updateReport(id: String, body: ReportInput): ReportRow {
        val r = find(id); r.row = r.row.copy(name = body.name, startDate = body.startDate, endDate = body.endDate, purpose = body.purpose, costCentreId = body.costCentreId); return r.row
    }

    /**
     * find throws 404 for an unknown id before anything is removed.
     */
    override suspend fun deleteReport(id: String) { reports.remove(find(id)) }

  /**
   * Whether a status allows changes is decided by ReportRow.editable. The message turns every
   * underscore into a space, so approved_for_payment reads "approved for payment". The error is
   * 409.
   */
  private fun editable(r: DemoReport) {
    if (!r.row.editable) throw ApiException(409, "conflict", "The report is ${r.row.status.replace('_', ' ')} and can no longer be changed")
  }

  /**
   * An unknown expenseTypeId leaves t null. The entry then has no type code or name, and no
   * receipt or meal rule applies.
   */
  private fun toRow(id: String, b: EntryInput): EntryRow {
    val t = types.firstOrNull { it.id == b.expenseTypeId }
    // For mileage, the amount is recomputed from the meta "mileage" object through mileageAmount.
    // Only when that key is missing does the amount sent by the client stand. Every other kind
    // keeps b.amount.
    val amount = when (b.kind) {
      "mileage" -> b.meta?.get("mileage")?.let { mileageAmount(it as JsonObject) } ?: b.amount
      else -> b.amount
    }
    val viols = mutableListOf<Violation>()
    // The comparison is <=, so a taxi at exactly 50_000 already needs a receipt, and a hotel with
    // threshold 0 needs one for any amount. No threshold means Long.MAX_VALUE, so the rule never
    // fires. Only kind "regular" is checked, so card, mileage and per diem entries are skipped.
    if ((t?.receiptRequiredAbove ?: Long.MAX_VALUE) <= b.amount && b.kind == "regular")
      viols.add(Violation("missing_receipt", "hard", "Receipt required above ${Money.format(t?.receiptRequiredAbove ?: 0L)}"))
    // Amounts are in minor units, so 150_000 is the ₹1,500.00 in the message. The violation is
    // "soft" but must be justified before the report can be submitted.
    if (t?.code == "MEAL" && b.amount > 150_000) viols.add(Violation("limit_txn", "soft",
      message = "Meals exceed the limit of ₹1,500.00 per transaction", justify = true))
    // Violations are rebuilt from scratch on every save, so a violation the old row carried does
    // not survive an update. Mileage and per diem entries with no merchant get a fixed label
    // instead.
    return EntryRow(
      id, kind = b.kind, expenseTypeId = b.expenseTypeId, typeCode = t?.code, typeName = t?.name, date = b.date,
      merchant = b.merchant ?: when (b.kind) {
        "mileage" -> "Mileage"
        "per_diem" -> "Per diem"
        else -> null
      },
      description = b.description,
      supplierGstin = b.supplierGstin, invoiceNo = b.invoiceNo, placeOfSupply = b.placeOfSupply, currency = b.currency,
      amount = amount, amountInr = amount, taxableValue = b.taxableValue, cgst = b.cgst, sgst = b.sgst, igst = b.igst,
      paymentType = b.paymentType, personal = b.personal, justification = b.justification, cardTxnId = b.cardTxnId, meta = b.meta,
      // each itemisation becomes a child row whose id is derived from the parent entry id
      itemisations = b.itemisations.mapIndexed { i, item -> EntryRow("$id-$i", parentId = id, expenseTypeId = item.expenseTypeId, typeName = types.firstOrNull { t2 -> t2.id == item.expenseTypeId }?.name, date = b.date, amount = item.amount, amountInr = item.amount, description = item.description, personal = item.personal) },
      violations = viols,
      attendees = b.attendees.map { a ->
        val name = a.name ?: cfg.employees.firstOrNull { it.id == a.employeeId }?.name
        // A missing attendee name is filled from the config's employee list by employeeId. When
        // neither is found, the name stays null.
        Attendee(kind = a.kind, employeeId = a.employeeId, name = name, companyName = a.companyName)
      },
      allocations = b.allocations.map { a -> Allocation(costCentreId = a.costCentreId, percent = a.percent) },
    )
  }

  /**
   * Returns 0 when the meta object does not decode as MileageMeta, so a malformed mileage entry is
   * saved with amount 0 and no error.
   */
  private fun mileageAmount(m: JsonObject): Long {
    val parsed = runCatching {
      appJson.decodeFromJsonElement(MileageMeta.serializer(), m)
    }.getOrNull() ?: return 0L
    // Manual uses the entered kilometres. GPS uses the matching trip in demoTrips, or 0 when none
    // matches. Every other source uses a fixed 148 km.
    val distanceKm = when (parsed.distanceSource) {
      "manual" -> parsed.manualKm ?: 0.0
      "gps" -> demoTrips.firstOrNull { it.id == parsed.gpsTripId }?.distanceKm ?: 0.0
      else -> 148.0  // fixed demo distance for any other source
    }
    // Example: 50 manual km on a round trip gives 100 km.
    val km = distanceKm * if (parsed.roundTrip) 2 else 1
    // The rate is paise per km from the chosen vehicle. An unknown or missing vehicle id falls
    // back to 1,200.
    val rate = vehicles.firstOrNull { it.id == parsed.vehicleTypeId }?.ratePerKm ?: 1_200
    // Example: 100 km in the car at 400 gives 40_000 (₹400.00). 148 km at the 1,200 fallback gives
    // 177_600.
    return (km * rate).roundToLong()
  }

  /**
   * The report must exist and be editable before the entry is built. The returned SavedEntry
   * carries a fresh detail, so totals include the new entry.
   */
  override suspend fun addEntry(reportId: String, body: EntryInput): SavedEntry {
    pause(); val r = find(reportId); editable(r)
    val e = toRow(newId(), body); r.entries.add(e)
    // Links the card transaction named by the input, if any. With a null cardTxnId no transaction
    // id matches, and the list is left unchanged.
    cardTxns.replaceAll { if (it.id == body.cardTxnId) it.copy(entryId = e.id, reportId = reportId, reportNumber = r.row.number, state = "draft") else it }
    return SavedEntry(e.id, detail(r))
  }
  /**
   * An unknown entryId changes nothing but still returns a detail. The old row's receipts are
   * copied across because toRow builds the entry with none, and everything else comes from the new
   * input.
   */
  override suspend fun updateEntry(reportId: String, entryId: String, body: EntryInput): SavedEntry {
    val r = find(reportId); editable(r)
    val i = r.entries.indexOfFirst { it.id == entryId }
    if (i >= 0) r.entries[i] = toRow(entryId, body).copy(receipts = r.entries[i].receipts)
    return SavedEntry(entryId, detail(r))
  }
  /**
   * Removes every entry with that id. An unknown id is a no-op, and the totals change on the next
   * read.
   */
  override suspend fun deleteEntry(reportId: String, entryId: String) { find(reportId).entries.removeAll { it.id == entryId } }
  /**
   * Only the justification text changes. Violations stay as they are, and submit decides whether
   * the entry still needs justifying.
   */
  override suspend fun justify(reportId: String, entryId: String, justification: String) {
    find(reportId).entries.replaceAll { if (it.id == entryId) it.copy(justification = justification) else it }
  }
  /**
   * The size is estimated from the base64 text after "base64,". Four characters give 3 bytes, and
   * padding is not subtracted. The mime type is the text between "data:" and ";", for example
   * "image/png" in "data:image/png;base64,…". It falls back to image/jpeg only when that text is
   * blank.
   */
  override suspend fun addReceipt(reportId: String, body: ReceiptUpload): UploadedReceipt {
    pause(); val r = find(reportId)
    // base64 carries 3 bytes per 4 characters
    val bytes = body.data.substringAfter("base64,").length * 3L / 4L
    val mime = body.data.substringAfter("data:").substringBefore(";").ifBlank { "image/jpeg" }
    val rc = Receipt(newId(), body.entryId, body.fileName, mime, bytes, newId(), now())
    r.receipts.add(rc)
    // Attaching a receipt to an entry clears that entry's missing_receipt violations, which lifts
    // the hard blocker in submit. A receipt with no entry clears nothing.
    if (body.entryId != null) r.entries.replaceAll { if (it.id == body.entryId) it.copy(violations = it.violations.filterNot { v -> v.code == "missing_receipt" }) else it }
    return UploadedReceipt(rc.id, rc.fileName, rc.mime, rc.bytes, rc.sha256, rc.entryId)
  }
  /**
   * Scans every report, since only the receipt id is known. Passing null detaches the receipt, so
   * detail lists it under unattachedReceipts.
   */
  override suspend fun linkReceipt(receiptId: String, entryId: String?) {
    reports.forEach { r -> r.receipts.replaceAll { if (it.id == receiptId) it.copy(entryId = entryId) else it } }
  }
  /**
   * Removes the receipt from whichever report holds it. An unknown id changes nothing.
   */
  override suspend fun deleteReceipt(receiptId: String) { reports.forEach { it.receipts.removeAll { r -> r.id == receiptId } } }
  /**
   * Always fails with 404, whatever the finance flag.
   */
  override suspend fun receipt(receiptId: String, finance: Boolean): FileDownload {
    throw ApiException(404, "not_found", "Receipt files are not available in demo mode")
  }

    /**
     * The order matters. The report must exist, be editable and have entries before the blockers
     * are checked, and only then does the status change, so a failed submit leaves the report
     * untouched.
     */
    override suspend fun submit(reportId: String, comment: String?): ReportRow {
        pause()
        val r = find(reportId)
        editable(r)
        // An empty report fails with 422 before policy is checked.
        if (r.entries.isEmpty()) throw ApiException(422, "validation_failed", "Add at least one expense before submitting")

        // Hard violations and missing justifications both block submission.
        val d = detail(r)
        // Each entry gives one blocker per hard violation, plus one justification blocker when
        // needsJustification holds. That second message comes from the entry's first violation
        // marked justify. For seeded r1, en3's missing receipt always blocks.
        val blockers = d.entries.flatMap { e ->
            val hard = e.violations.filter { it.severity == "hard" }
                .map { Blocker(e.id, it.code, it.message) }
            val just = if (e.needsJustification)
                listOf(Blocker(e.id, "justification_required", "Justify: " + e.violations.first { it.justify }.message))
            else emptyList()
            hard + just
        }
        // The message joins every blocker with "; ". The structured list goes in the exception's
        // JSON details, so the client can mark each entry.
        if (blockers.isNotEmpty()) {
            throw ApiException(422, "policy_violation", blockers.joinToString("; ") { it.message },
                appJson.encodeToJsonElement(BlockerDetails.serializer(), BlockerDetails(blockers)))
        }

        // Submitting is only possible from an editable status. A recalled report can therefore be
        // submitted again and gets a new approval round.
        r.row = r.row.copy(status = ReportStatus.SUBMITTED, submittedAt = now())
        // The round is one above the highest existing round. A first submit gives 1, and a
        // resubmit after recall gives 2, because recall keeps the cancelled rows.
        val level = (r.approvals.maxOfOrNull { it.round } ?: 0) + 1
        r.approvals += ApprovalRow(newId(), level, 1, "manager", "Manager", "e9", "Vikram Rao", "pending")
        // The status passed here is already SUBMITTED, since the row was updated on the line
        // above.
        r.actions += ActionRow(newId(), "submit", r.row.status, "submitted", "Asha Verma", comment, null, now())
        return r.row
    }

    /**
     * Only SUBMITTED can be recalled, and any other status gives 409. Pending steps are marked
     * cancelled rather than removed, so they stay in the history and raise the next round number.
     */
    override suspend fun recall(reportId: String): ReportRow {
        val r = find(reportId)
        if (r.row.status != ReportStatus.SUBMITTED) throw ApiException(409, "conflict", "Only a report waiting for approval can be recalled")
        r.row = r.row.copy(status = ReportStatus.RECALLED)
        r.approvals.replaceAll { if (it.status == "pending") it.copy(status = "cancelled") else it }
        return r.row
    }

    /**
     * The inbox of approver e1. Seeded r4 and r5 qualify, and r2 does not because its step is
     * assigned to e9.
     */
    override suspend fun approvals(): List<InboxRow> {
        pause()
        // Submitted reports with a pending step assigned to the demo approver "e1".
        return reports.filter { it.row.status == ReportStatus.SUBMITTED && it.approvals.any { a -> a.status == "pending" && a.approverEmployeeId == "e1" } }
            .map { r ->
                recalc(r)
                // Info-level flags are not counted. r4 has one info and one soft flag, so its
                // count is 1.
                val flagCount = r.row.riskFlags.count { it.severity != "info" }
                InboxRow(r.row.id, r.row.number, r.row.name, r.row.employeeName, r.row.employeeCode,
                    r.row.totalClaimed, r.row.totalApproved, r.row.submittedAt, "Manager", null, flagCount)
            }
    }

    /**
     * Same detail as report(), with the same 404 for an unknown id.
     */
    override suspend fun approval(reportId: String): ReportDetail = report(reportId)

    /**
     * Only "approve" and "send-back" are recognised. Any other verdict rejects the report. Every
     * pending step takes the new status. The status is not checked first, and the action always
     * records "submitted" as the status it came from.
     */
    override suspend fun decide(reportId: String, verdict: String, comment: String?) {
        pause()
        val r = find(reportId)
        val to = when (verdict) { "approve" -> "approved"; "send-back" -> "sent_back"; else -> "rejected" }
        r.approvals.replaceAll { if (it.status == "pending") it.copy(status = if (to == "approved") "approved" else to, actedByName = "Asha Verma", actedAt = now(), comment = comment) else it }
        r.row = r.row.copy(status = to)
        r.actions += ActionRow(newId(), verdict.replace('-', '_'), "submitted", to, "Asha Verma", comment, null, now())
    }

    /**
     * Decisions run one by one. An unknown id makes find throw inside decide, which stops the loop
     * and raises the error to the caller, leaving earlier ids already decided.
     */
    override suspend fun bulkApprove(ids: List<String>, comment: String?): BulkResult {
        ids.forEach { decide(it, "approve", comment) }
        return BulkResult(ids.size, ids.map { BulkResultRow(it, true) })
    }

    // ---------- Company cards ----------
    override suspend fun cards(all: Boolean) = MyCards(
        cards = listOf(MyCard("card1", "HDFC Corporate", "company", "4417", 200_000_00)),
        transactions = cardTxns.filter { all || it.state == "unreported" || it.state == "unassigned" },
    ).also { pause() }

    /**
     * first throws NoSuchElementException for an unknown transaction. The type comes from the
     * request, then from the suggestion, then "t-misc". Example split: a 64_000 transaction with
     * 14_000 personal becomes items of 50_000 business and 14_000 personal.
     */
    override suspend fun addCardTxn(txnId: String, body: AddCardTxnInput) {
        val txn = cardTxns.first { it.id == txnId }
        val r = find(body.reportId)
        val typeId = body.expenseTypeId ?: txn.suggestedTypeId ?: "t-misc"
        // A split records the business share and the personal share as separate itemisations.
        val items = if (body.personalAmount > 0) listOf(
            ItemisationInput(typeId, null, txn.amount - body.personalAmount, null, false, null, null, 0, 0, 0, 0),
            ItemisationInput(typeId, null, body.personalAmount, "Personal", true, null, null, 0, 0, 0, 0),
        ) else emptyList()
        // Goes through addEntry, so the editable check, the violations and the card-transaction
        // linking all apply. Kind "card" is not "regular", so no missing-receipt violation is
        // added.
        addEntry(
            r.row.id,
            EntryInput(kind = "card", expenseTypeId = typeId, date = txn.date, merchant = txn.merchant, amount = txn.amount, paymentType = "company_card", cardTxnId = txnId, itemisations = items),
        )
    }

    /**
     * Converts an existing entry to company-card payment and links the transaction to it. Clearing
     * matches stops the transaction from offering the same suggestion again.
     */
    override suspend fun matchCardTxn(txnId: String, body: MatchCardTxnInput) {
        val r = find(body.reportId)
        r.entries.replaceAll { if (it.id == body.entryId) it.copy(paymentType = "company_card", cardTxnId = txnId) else it }
        cardTxns.replaceAll { if (it.id == txnId) it.copy(entryId = body.entryId, reportId = r.row.id, reportNumber = r.row.number, state = "draft", matches = emptyList()) else it }
    }

    // ---------- Travel requests ----------

    override suspend fun travelConfig() = TravelConfig(
        advanceMaxPercent = 80.0, advanceReminderDays = 30,
        balance = AdvanceBalance(outstanding = advanceList.sumOf { it.outstanding }, recoveryDue = 0),
        waiting = travelInbox.size,
    )
    /**
     * Every row carries fixed employee name and code values, whichever employeeId the request
     * holds.
     */
    override suspend fun travelRequests(): List<TripRow> {
        pause()
        return trips.map {
            val q = it.request
            TripRow(q.id, q.number, q.name, q.status, "Asha Verma", "EMP-014", q.fromCity, q.toCity, q.startDate, q.endDate, q.travelMode, q.totalEstimate, q.violations, q.submittedAt, null)
        }
    }

    /**
     * The number is 16 plus the list size, so the first new request after tr1 is TR-0017.
     * totalEstimate sums the amount of each estimate line and ignores quantity.
     */
    override suspend fun createTravel(body: TravelRequestInput): String {
        val id = newId()
        val detail = TripDetail(
            request = TripRequest(
                id = id, number = "TR-%04d".format(16 + trips.size), employeeId = "e1",
                name = body.name, purpose = body.purpose, fromCity = body.fromCity,
                toCity = body.toCity, startDate = body.startDate, endDate = body.endDate,
                travelMode = body.travelMode, totalEstimate = body.estimates.sumOf { it.amount },
                comments = body.comments,
            ),
            estimates = body.estimates.mapIndexed { i, e ->
                EstimateLine("$id-$i", e.category, TravelLabels.category(e.category), amount = e.amount, quantity = e.quantity, note = e.note)
            },
            advance = body.advanceAmount?.takeIf { it > 0 }?.let {
                // Created only for an advance amount above zero. It lives inside the trip detail
                // alone and is not added to advanceList.
                AdvanceRow("$id-adv", "ADV-NEW", "e1", travelRequestId = id, purpose = body.name, amount = it, neededBy = body.advanceNeededBy)
            },
        )
        // Prepended so the new request heads travelRequests().
        trips.add(0, detail)
        return id
    }

    /**
     * Throws 404 when no trip has this id, which also stops reportFromTravel.
     */
    override suspend fun travelRequest(id: String) =
        trips.find { it.request.id == id } ?: throw ApiException(404, "not_found", "Travel request not found")

    /**
     * An unknown id returns quietly. Any earlier approval steps are replaced by one manager step.
     */
    override suspend fun submitTravel(id: String) {
        val i = trips.indexOfFirst { it.request.id == id }
        if (i < 0) return
        trips[i] = trips[i].copy(
            request = trips[i].request.copy(status = "submitted", submittedAt = now()),
            approvals = listOf(StepRow(newId(), 0, 0, "manager", "Manager", null, "Vikram Rao", current = false)),
        )
    }

    /**
     * Only the status returns to draft. submittedAt and the approval steps are left as they were.
     */
    override suspend fun recallTravel(id: String) {
        val i = trips.indexOfFirst { it.request.id == id }
        if (i >= 0) trips[i] = trips[i].copy(request = trips[i].request.copy(status = "draft"))
    }

    /**
     * Fails with 404 before creating anything when the trip does not exist. The trip's name,
     * purpose and dates seed a new draft report owned by e1.
     */
    override suspend fun reportFromTravel(id: String): String {
        val detail = travelRequest(id)
        val report = createReport(ReportInput(
            name = detail.request.name, purpose = detail.request.purpose,
            startDate = detail.request.startDate, endDate = detail.request.endDate,
            travelRequestId = id,
        ))
        return report.id
    }

    // ---------- Advances ----------

    override suspend fun advances() = advanceList.also { pause() }

    /**
     * The number is the list size plus 11, so with two seeded rows the first new advance is
     * ADV-0013.
     */
    override suspend fun createAdvance(body: AdvanceInput): String {
        val id = newId()
        val number = "ADV-%04d".format(advanceList.size + 11)
        advanceList.add(0, AdvanceRow(id = id, number = number, employeeId = "e1", purpose = body.purpose, amount = body.amount, neededBy = body.neededBy, createdAt = now()))
        return id
    }

    /**
     * Wraps the row alone and throws 404 for an unknown id.
     */
    override suspend fun advance(id: String): AdvanceDetail {
        val row = advanceList.find { it.id == id } ?: throw ApiException(404, "not_found", "Cash advance not found")
        return AdvanceDetail(row)
    }

    /**
     * An unknown id changes nothing.
     */
    override suspend fun submitAdvance(id: String) {
        advanceList.replaceAll { if (it.id == id) it.copy(status = "submitted", submittedAt = now()) else it }
    }

    /**
     * toList takes a snapshot before the pause, so a decision made during the delay does not alter
     * the rows returned.
     */
    override suspend fun travelApprovals(): List<TravelInboxRow> {
        val rows = travelInbox.toList(); pause(); return rows
    }

    /**
     * The row is found by id alone, and type picks the shape of the result. Purpose, cities,
     * estimates and employee ids are fixed values, while number, name, amounts and dates come from
     * the inbox row. A travel row with missing dates gets empty strings.
     */
    override suspend fun travelApproval(type: String, id: String): TravelApprovalDetail {
        val r = travelInbox.find { it.id == id } ?: throw ApiException(404, "not_found", "Not found")
        return if (type == "travel") {
            val req = TripRequest(id = r.id, number = r.number, employeeId = "e2", name = r.name, purpose = "Onboarding the new customer's finance team", fromCity = "Mumbai", toCity = "Hyderabad", startDate = r.startDate ?: "", endDate = r.endDate ?: "", travelMode = "air", totalEstimate = r.amount, status = "submitted")
            val advRow = AdvanceRow(id = "x-adv", number = "ADV-NEW", employeeId = "e2", purpose = r.name, amount = r.advance ?: 0)
            TravelApprovalDetail(
                type = "travel",
                travel = TripDetail(req, ReportEmployee("e2", r.employeeCode, r.employeeName, "Sales"),
                    estimates = listOf(EstimateLine("x1", "airfare", "Tickets (air / rail)", amount = 1400000), EstimateLine("x2", "hotel", "Hotel", amount = 1800000, quantity = 2), EstimateLine("x3", "per_diem", "Per diem / meals", amount = 600000)),
                    advance = advRow),
            )
        } else {
            // For an advance, the row's startDate becomes neededBy.
            TravelApprovalDetail(type = "advance",
                advance = AdvanceDetail(AdvanceRow(id = r.id, number = r.number, employeeId = "e3", employeeName = r.employeeName, employeeCode = r.employeeCode, purpose = r.name, amount = r.amount, neededBy = r.startDate, status = "submitted")))
        }
    }

    /**
     * The row leaves the inbox whatever the verdict. The verdict mapping matches decide: only
     * "approve" and "send-back" are recognised, and anything else reads as rejected.
     */
    override suspend fun decideTravel(type: String, id: String, verdict: String, comment: String?): String {
        travelInbox.removeAll { it.id == id }
        return when (verdict) { "approve" -> "approved"; "send-back" -> "sent_back"; else -> "rejected" }
    }

    // ===== Allowances (travel) =====
    override suspend fun allowanceOptions() = AllowanceOptions(
        provider = ProviderStatus("estimate", false, "Straight-line distance \u00d7 1.3 (no route provider configured)"),
        types = AllowanceTypes(
            mileage = KindType("t-mileage", "MILEAGE", "Mileage", false),
            perDiem = KindType("t-perdiem", "PERDIEM", "Per Diem", false),
        ),
        grade = "M2",
        profile = MileageProfile(homeLabel = "Baner, Pune", defaultVehicleTypeId = "v-car"),
        vehicleTypes = vehicles,
        perDiemRates = listOf(
            PerDiemRateOption("pd1", "tier", 1, mieRate = 150000, lodgingRate = 600000),
            PerDiemRateOption("pd2", "tier", 2, mieRate = 120000),
            PerDiemRateOption("pd3", "tier", 3, mieRate = 100000),
        ),
        trips = demoTrips,
    ).also { pause() }

    /**
     * The endpoints in the request are never read. Every route is 148 km, or 296 km for a round
     * trip.
     */
    override suspend fun route(body: RouteInput): RouteResult {
        // Fixed demo distance of 148 km, doubled for a round trip.
        val km = 148.0 * if (body.roundTrip) 2 else 1
        // The third argument marks the result as an estimate, consistent with the "estimate"
        // provider.
        return RouteResult(km, "estimate", true, "Estimated: straight line × 1.3").also { pause() }
    }

    /**
     * Same config as config(), returned without the delay.
     */
    override suspend fun lookups(): ExpenseConfig = cfg

    /**
     * Statuses with no reports do not appear in the map at all. Seeded data gives submitted 3,
     * approved 1 and approved_for_payment 1.
     */
    override suspend fun counts(): Map<String, Int> {
        val m = reports.groupingBy { it.row.status }.eachCount()
            .filterKeys { it in setOf("submitted", "approved", "processing", "approved_for_payment") }
        pause(); return m
    }

    /**
     * Covers every employee's reports, not just e1's.
     */
    override suspend fun financeReports(status: String?, q: String?): List<ReportRow> {
        pause()
        // A comma list such as "submitted,,approved" gives two statuses, because blank parts are
        // dropped. A null or blank status means no status filter.
        val statuses = status?.split(',')?.filter { it.isNotBlank() } ?: emptyList()
        return reports
            .filter { statuses.isEmpty() || it.row.status in statuses }
            .filter {
                // The search is case-insensitive over name, number and employee name. Any one
                // match keeps the report.
                q.isNullOrBlank() ||
                    it.row.name.contains(q, true) ||
                    it.row.number.contains(q, true) ||
                    it.row.employeeName.contains(q, true)
            }
            .map { recalc(it); it.row }
    }

    /**
     * Same detail as report(), recalculated on each call.
     */
    override suspend fun financeReport(id: String): ReportDetail = report(id)

    /**
     * Only APPROVED moves to PROCESSING. Any other status is left unchanged without an error.
     */
    override suspend fun startProcessing(id: String) {
        val r = find(id)
        if (r.row.status == ReportStatus.APPROVED) r.row = r.row.copy(status = ReportStatus.PROCESSING)
    }

    /**
     * Mileage input is priced with the same mileageAmount used on save. Any other kind is treated
     * as per diem.
     */
    override suspend fun preview(body: PreviewInput): PreviewResult {
        pause()
        if (body.kind == "mileage") {
            // A missing or non-object "mileage" value returns an empty PreviewResult.
            val m = body.meta["mileage"] as? JsonObject ?: return PreviewResult()
            // Unlike mileageAmount, a decode failure here is not caught and is raised to the
            // caller.
            val meta = appJson.decodeFromJsonElement(MileageMeta.serializer(), m)
            val amount = mileageAmount(m)
            val rate = vehicles.find { it.id == meta.vehicleTypeId }?.ratePerKm ?: 1200L
            // Kilometres are worked back from amount ÷ rate, so they already include any
            // round-trip doubling. Example: 40_000 at 400 gives 100 km.
            val km = if (rate > 0) amount.toDouble() / rate else 0.0
            return PreviewResult(
                mileage = MileageComputed(
                    vehicleTypeId = meta.vehicleTypeId, vehicleName = vehicles.find { it.id == meta.vehicleTypeId }?.name.orEmpty(),
                    distanceSource = meta.distanceSource, grossKm = km, km = km,
                    ratePerKm = rate, routeKm = 148.0, routeProvider = "estimate", estimated = true, amount = amount,
                    from = meta.from, to = meta.to, gpsTripId = meta.gpsTripId,
                ),
            )
        }
        // A missing or non-object "perDiem" value returns an empty result.
        val p = body.meta["perDiem"] as? JsonObject ?: return PreviewResult()
        val meta = appJson.decodeFromJsonElement(PerDiemMeta.serializer(), p)
        // An unparseable start falls back to today, and an unparseable end falls back to the
        // start, giving a single day.
        val start = Dates.parse(meta.start) ?: today
        val end = Dates.parse(meta.end) ?: start
        // Every date from start to end, both included. An end before the start gives no days and a
        // total of 0.
        val days = generateSequence(start) { it.plusDays(1) }.takeWhile { !it.isAfter(end) }.toList()
        // A fixed daily rate of ₹1,500.00, the same figure as the tier 1 mieRate in
        // allowanceOptions.
        val dayRate = 150_000L
        val calc = days.mapIndexed { i, d ->
            val sel = meta.days.find { it.date == d.toString() }
            // Only trips longer than one day have departure and arrival days.
            val isEdge = days.size > 1 && (i == 0 || i == days.size - 1)
            // Example: over three days the percentages are 75, 100 and 75, giving 112_500, 150_000
            // and 112_500. A single day gets the full 150_000.
            val pct = if (days.size == 1) 100.0 else if (isEdge) 75.0 else 100.0
            val allowanceBase = Math.round(dayRate * pct / 100.0)
            // Deductions are taken from the full rate, not the reduced base: breakfast 30_000,
            // lunch 45_000 and dinner 75_000.
            val ded = mapOf(
                "breakfast" to if (sel?.breakfast == true) dayRate * 20 / 100 else 0L,
                "lunch" to if (sel?.lunch == true) dayRate * 30 / 100 else 0L,
                "dinner" to if (sel?.dinner == true) dayRate * 50 / 100 else 0L,
            )
            // An excluded day pays 0. Otherwise the base minus deductions is floored at 0.
            // Example: a 112_500 departure day with all three meals gives 112_500 − 150_000, so 0.
            val exch = if (sel?.exclude == true) 0L else (allowanceBase - ded.values.sum()).coerceAtLeast(0L)
            // Classification matches the percentages above: a lone day is "single", and the first
            // and last days of a longer trip are departure and arrival.
            val kind = when {
                days.size == 1 -> "single"
                i == 0 -> "departure"
                i == days.size - 1 -> "arrival"
                else -> "full"
            }
            // The city is that of the last leg dated on or before this day. ISO date strings
            // compare in date order. When no leg qualifies, the first leg's city is used, so legs
            // must not be empty in that case, because first() throws on an empty list.
            val city = meta.legs.findLast { it.date <= d.toString() }?.city ?: (meta.legs.first().city.orEmpty())
            PerDiemDayCalc(
                date = d.toString(), kind = kind, location = city,
                fullRate = dayRate, pct = pct, allowance = allowanceBase, deductions = ded,
                excluded = sel?.exclude == true, amount = exch,
            )
        }
        // The total is what is payable after deductions and exclusions. Gross allowance and total
        // deductions are reported beside it.
        val total = calc.sumOf { it.amount }
        return PreviewResult(
            perDiem = PerDiemComputed(PerDiemCalc(calc, total, calc.sumOf { it.allowance }, 0L, calc.sumOf { it.deductions.values.sum() })),
        )
    }

    /**
     * Both distance fields take the uploaded distance, and the point count is the number of points
     * sent. Prepending makes the trip available at once to gps mileage and to allowanceOptions.
     */
    override suspend fun uploadTrip(body: GpsTripInput): TripOption {
        pause()
        val t = TripOption(newId(), body.startedAt, body.endedAt, body.distanceKm, body.distanceKm, body.points.size, body.fromLabel, body.toLabel, body.device)
        demoTrips.add(0, t)
        return t
    }

    /**
     * Allowed only while the status is in ReportStatus.PROCESSABLE, and 409 otherwise. The
     * approved amount may not exceed the claimed amountInr. Example: claimed 62_000 and approved
     * 50_000 lowers totalApproved by 12_000 on the next recalc.
     */
    override suspend fun adjust(id: String, body: AdjustInput) {
        val report = find(id)
        if (report.row.status !in ReportStatus.PROCESSABLE) {
            throw ApiException(409, "conflict", "The report is not with finance")
        }
        val entry = report.entries.firstOrNull { it.id == body.entryId }
            ?: throw ApiException(404, "not_found", "Expense entry not found")
        if (body.approvedAmount > entry.amountInr) {
            throw ApiException(422, "validation_failed", "The approved amount cannot exceed the claimed amount")
        }
        report.entries.replaceAll {
            if (it.id == body.entryId) it.copy(approvedAmount = body.approvedAmount, adjustmentReason = body.reason) else it
        }
        // Any accepted adjustment leaves the report in PROCESSING, whatever processable status it
        // had before.
        report.row = report.row.copy(status = ReportStatus.PROCESSING)
        report.actions.add(ActionRow(newId(), "adjust", null, null, "Neha Kulkarni", body.reason, null, now()))
    }

    /**
     * Uses the same status gate as adjust. The voucher id comes from the report's position in the
     * list: at index 2 it is "v-15". The id therefore shifts if reports are added or removed
     * before it.
     */
    override suspend fun approvePayment(id: String, comment: String?) {
        pause()
        val report = find(id)
        if (report.row.status !in ReportStatus.PROCESSABLE) {
            throw ApiException(409, "conflict", "The report is not with finance")
        }
        report.row = report.row.copy(
            status = ReportStatus.APPROVED_FOR_PAYMENT,
            voucherId = "v-${12 + reports.indexOf(report) + 1}",
            paymentApprovedAt = now(),
        )
        report.actions.add(ActionRow(newId(), "approve_payment", "processing", "approved_for_payment", "Neha Kulkarni", comment, null, now()))
        // Each payment approval writes two actions: the status change and a "post" action carrying
        // the voucher id as JSON.
        report.actions.add(ActionRow(newId(), "post", null, null, "Neha Kulkarni", null, data = buildJsonObject { put("voucherId", JsonPrimitive(report.row.voucherId)) }, now()))
    }

    /**
     * Any verdict other than "reject" sends the report back. The status is not checked first, and
     * no action is recorded.
     */
    override suspend fun financeDecline(id: String, verdict: String, comment: String) {
        val report = find(id)
        report.row = report.row.copy(
            status = if (verdict == "reject") "rejected" else "sent_back",
        )
    }

    /**
     * runCatching isolates each id, so one failing report is recorded with its error message and
     * the rest still run. bulkApprove behaves differently and stops at the first failure.
     */
    override suspend fun bulkApprovePayment(ids: List<String>): BulkResult {
        val results = ids.map { id ->
            runCatching { approvePayment(id, null) }
                .fold({ BulkResultRow(id, true) }, { BulkResultRow(id, false, it.message) })
        }
        // approved counts only the ids whose payment approval succeeded.
        return BulkResult(approved = results.count { it.ok }, results = results)
    }

    /**
     * The finance travel queue is always empty.
     */
    override suspend fun financeTravelQueue(): List<TravelInboxRow> = emptyList()

    /**
     * Returns "approved" for every input without changing any state.
     */
    override suspend fun financeDecideTravel(type: String, id: String, verdict: String, comment: String): String = "approved"

    /**
     * Returns no postings for any list of report ids.
     */
    override suspend fun postings(reportIds: List<String>): List<PostingView> = emptyList()
}

package com.norvorix.feature.expenses.data

import kotlinx.serialization.json.put

/**
 * In-memory [ExpenseBackend] seeded with sample data for demo mode. Report totals are
 * recomputed from their entries once the sample reports are built.
 */
class DemoExpenseBackend : ExpenseBackend {

    /**
     * Amounts are in paise, so 50_000L is ₹500.00. This matches the "Receipt required above
     * ₹500.00" text on en3. Mileage and per diem set no limit and are marked by metricKind
     * instead.
     */
    private val types = listOf(
        ExpenseTypeLite("t-air", "AIR", "Airfare", "Travel", defaultLimitPaise = 0),
        ExpenseTypeLite("t-taxi", "TAXI", "Taxi / Cab", "Travel", defaultLimitPaise = 50_000L),
        ExpenseTypeLite("t-hotel", "HOTEL", "Hotel", "Travel", defaultLimitPaise = 0, isTaxOverhead = true, receiptRequired = true),
        ExpenseTypeLite("t-meal", "MEAL", "Meals – Individual", "Meals", defaultLimitPaise = 50_000L, receiptRequired = true),
        ExpenseTypeLite("t-ent", "ENT", "Business Meals / Entertainment", "Meals", defaultLimitPaise = 0, spillsToOwner = true, receiptRequired = true),
        ExpenseTypeLite("t-local", "LOCAL", "Local Conveyance", "Travel", defaultLimitPaise = 100_000L),
        ExpenseTypeLite("t-phone", "PHONE", "Telephone / Internet", "Office", defaultLimitPaise = 0),
        ExpenseTypeLite("t-misc", "MISC", "Miscellaneous", "Other", defaultLimitPaise = 50_000L),
        ExpenseTypeLite("t-mileage", "MILEAGE", "Mileage", "Vehicle", metricKind = "mileage"),
        ExpenseTypeLite("t-perdiem", "PERDIEM", "Per Diem", "Travel", metricKind = "per_diem", taxRuleClass = "exempt_allowance"),
    )

    /**
     * me = e1 makes Asha Verma the current user. Her reports cover the draft, submitted and
     * approved_for_payment states, and she is the pending approver on r4 and r5. The company's
     * state code "27" matches the first two digits of the Maharashtra GSTINs used below.
     */
    private val cfg = ExpenseConfig(
        feature = "full",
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
        demo = true,
    )

    /**
     * Groups a report row with its mutable child lists so demo actions can change them in place.
     * quality stays null unless a report sets it.
     */
    private class DemoReport(
        var row: ReportRow,
        val entries: MutableList<EntryRow> = mutableListOf(),
        var quality: MutableList<ViolationRow>? = null,
        val approvals: MutableList<ApprovalRow> = mutableListOf(),
        val actions: MutableList<ActionRow> = mutableListOf(),
    )

    /**
     * Held only in memory and rebuilt on each construction, so changes are lost with the instance.
     */
    private val reports: MutableList<DemoReport>

    /**
     * ct2 carries a match to en1 in r1, with the same date, the same amount of 45,600 paise and
     * the same merchant. Changing en1 leaves this match stale.
     */
    private val cardTxns: MutableList<CardTxn>

    private val trips: MutableList<TripDetail>
    private val advanceList: MutableList<AdvanceRow>
    private val travelInbox: MutableList<TravelInboxRow>
    private val vehicles: List<VehicleOption>
    private val demoTrips: MutableList<TripOption>

    init {
        reports = mutableListOf(
            DemoReport(
                row = ReportRow("r1", "EXP-0042", "Client visit — Pune", "draft", "e1", "Asha Verma", "EMP-014",
                    day(6), day(4), createdAt = now(), remark = "Quarterly review with Shree Logistics"),
                entries = mutableListOf(
                    entry("en1", "t-taxi", day(6), "Uber", 45_600, receipts = listOf(Receipt("rc1", "en1", "uber-receipt.jpg", "image/jpeg", 182_000, "a1"))),
                    entry("en2", "t-hotel", day(5), "Hotel Sunshine Pvt Ltd", 708_000, Triple(54_000L, 54_000L, 0L),
                        gstin = "27AAACS1234F1ZS", invoiceNo = "HS/2026/0091",
                        quality = listOf(Violation("limit_night", "soft",
                            "Hotel exceeds the tier 1 limit of ₹6,000.00 per night", explainable = true)),
                        receipts = listOf(Receipt("rc2", "en2", "hotel-folio.pdf", "application/pdf", 240_000, "a2")),
                        complianceTag = "eligible",
                        children = listOf(
                            entry("en2a", "t-hotel", day(5), "Hotel Sunshine Pvt Ltd", 600_000, Triple(54_000L, 54_000L, 0L))
                                .copy(parentId = "en2", category = "Room"),
                            entry("en2b", "t-meal", day(5), "Hotel Sunshine Pvt Ltd", 108_000)
                                .copy(parentId = "en2", category = "Minibar", isNonBillable = true),
                        )),
                    entry("en3", "t-meal", day(4), "Vaishali Restaurant", 84_000, Triple(2_000L, 2_000L, 0L), gstin = "27AABCV9876K1ZH", invoiceNo = "B-5521",
                        quality = listOf(Violation("missing_receipt", "hard", "Receipt required above ₹500.00")),
                        complianceTag = "blocked_17_5"),
                ),
            ),
            DemoReport(
                row = ReportRow("r2", "EXP-0039", "Mumbai sales conference", "submitted", "e1", "Asha Verma", "EMP-014",
                    day(20), day(18), submittedAt = day(15), createdAt = day(21)),
                entries = mutableListOf(entry("en4", "t-air", day(20), "IndiGo", 1_245_000, Triple(0L, 0L, 59_300L), gstin = "27AABCI1234F1Z1",
                    invoiceNo = "6E-7781", complianceTag = "eligible")),
                approvals = mutableListOf(ApprovalRow("ap1", 1, 1, "manager", "Manager", "e9", "Vikram Rao", "pending")),
            ),
            DemoReport(
                row = ReportRow("r3", "EXP-0031", "September local travel", "approved_for_payment", "e1", "Asha Verma", "EMP-014",
                    day(40), day(30), submittedAt = day(28), paidVoucherId = "v-12", createdAt = day(41), reportedAt = day(20)),
                entries = mutableListOf(entry("en5", "t-local", day(35), "Metro / auto", 62_000)),
                approvals = mutableListOf(ApprovalRow("ap2", 1, 1, "manager", "Manager", "e9", "Vikram Rao", "approved",
                    "Vikram Rao", decidedAt = day(26))),
                actions = mutableListOf(ActionRow("ac1", "post", target = "Finance",
                    payload = kotlinx.serialization.json.buildJsonObject { put("voucherId", "v-12") }, createdAt = day(20))),
            ),
            DemoReport(
                row = ReportRow("r4", "EXP-0044", "Dealer meet — Jaipur", "submitted", "e2", "Rohan Mehta", "EMP-021",
                    day(9), day(7), submittedAt = day(2), createdAt = day(10),
                    riskFlags = listOf(RiskFlag("weekend", "info", "Expense on a Sunday"),
                        RiskFlag("duplicate_suspect", "soft", "Same date, amount and merchant already claimed", "en7"))),
                entries = mutableListOf(
                    entry("en6", "t-hotel", day(8), "Hotel Pearl Palace", 450_000, Triple(0L, 0L, 48_200L), gstin = "08AABCP4321Q1Z5", invoiceNo = "PP-118",
                        complianceTag = "out_of_state_no_registration",
                        receipts = listOf(Receipt("rc6", "en6", "pearl.jpg", "image/jpeg", 320_000, "a6"))),
                    entry("en7", "t-ent", day(7), "Spice Court", 360_000, Triple(9_000L, 9_000L, 0L), gstin = "08AAFCS1111B1Z3", invoiceNo = "SC-20",
                        quality = listOf(Violation("duplicate_suspect", "soft", "Same date, amount and merchant already claimed", target = "en9", explainable = true)),
                        complianceTag = "blocked_17_5").copy(justification = "Two separate dealer dinners"),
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
                    entry("en10", "t-air", day(25), "Akasa Air", 685_000, Triple(0L, 0L, 32_600L), gstin = "29AAJCA1234B1Z5", invoiceNo = "QP-551",
                        complianceTag = "eligible",
                        receipts = listOf(Receipt("rc10", "en10", "boarding.pdf", "application/pdf", 110_000, "a10"))),
                    entry("en11", "t-hotel", day(24), "Lemon Tree Hotels", 1_000_000, Triple(0L, 0L, 107_100L), gstin = "29AACCL5678C1ZB", invoiceNo = "LT-9981",
                        complianceTag = "eligible_other_registration",
                        receipts = listOf(Receipt("rc11", "en11", "folio.jpg", "image/jpeg", 410_000, "a11"))),
                ),
                approvals = mutableListOf(ApprovalRow("ap6", 1, 1, "manager", "Manager", "e1", "Asha Verma", "approved",
                    "Asha Verma", decidedAt = day(10))),
            ),
        )
        // Runs only after every report and its entries exist. The ReportRow values above pass no
        // totals, and recalc overwrites whatever the row holds.
        reports.forEach { it.recalc() }

        cardTxns = mutableListOf(
            CardTxn("ct1", "HDFC Corporate", "company", day(3), "MAKEMYTRIP", "4722", "Travel agency", 1_850_000,
                cardLast4 = "4417", typeId = "t-air", typeName = "Airfare", status = "unreported", ageDays = 3),
            CardTxn("ct2", "HDFC Corporate", "company", day(5), "UBER INDIA", "4121", "Taxi", 45_600,
                cardLast4 = "4417", typeId = "t-taxi", typeName = "Taxi / Cab", status = "unreported", ageDays = 5,
                matches = listOf(CardMatch("en1", "r1", "EXP-0042", "Client visit — Pune", day(6), 45_600, "Uber"))),
            CardTxn("ct3", "HDFC Corporate", "company", day(12), "STARBUCKS PUNE", "5814", "Restaurants", 64_000,
                cardLast4 = "4417", typeId = "t-meal", typeName = "Meals – Individual", status = "unreported", ageDays = 12),
        )

        trips = mutableListOf(
            TripDetail(
                request = TripRequest(
                    id = "tr1", number = "TR-0012", employeeId = "e1",
                    purpose = "Bengaluru partner workshop", description = "Workshop with the payments partner",
                    fromCity = "Mumbai", toCity = "Bengaluru", cityTier = 1,
                    startDate = day(-8), endDate = day(-10), transportMode = "air",
                    estimatedCostPaise = 4_150_000, approvalStatus = "approved",
                    submittedAt = day(3), decidedAt = day(2),
                ),
                estimateLines = listOf(
                    EstimateLine("es1", "airfare", "Tickets (air / rail)", amountPaise = 1_600_000),
                    EstimateLine("es2", "hotel", "Hotel", amountPaise = 1_800_000, quantity = 2),
                    EstimateLine("es3", "per_diem", "Per diem / meals", amountPaise = 450_000, quantity = 3),
                    EstimateLine("es4", "local_conveyance", "Local conveyance", amountPaise = 300_000),
                ),
                steps = listOf(StepRow("ts1", approverType = "manager", label = "Manager", approverName = "Vikram Rao",
                    decidedByName = "Vikram Rao", status = "approved")),
                advance = AdvanceRow("ad1", "ADV-0007", "e1", tripRequestId = "tr1",
                    purpose = "Bengaluru partner workshop", amountPaise = 1_000_000,
                    approvalStatus = "issued", issuedAt = day(1), issuedAmountPaise = 1_000_000,
                    outstandingPaise = 1_000_000),
            ),
        )

        // ad1 here and the advance inside tr1 are separate objects with the same values. Updating
        // one does not update the other.
        advanceList = mutableListOf(
            AdvanceRow("ad1", "ADV-0007", "e1", tripRequestId = "tr1", tripNumber = "TR-0012", purpose = "Bengaluru partner workshop",
                amountPaise = 1_000_000, approvalStatus = "issued", issuedAt = day(1), issuedAmountPaise = 1_000_000,
                outstandingPaise = 1_000_000, reportCount = 1),
            AdvanceRow("ad2", "ADV-0004", "e1", purpose = "Trade fair stall deposit", amountPaise = 2_500_000,
                approvalStatus = "settled", issuedAt = day(70), issuedAmountPaise = 2_500_000, recoveredPaise = 2_500_000),
        )
        // Rows for items waiting on the current user's decision. The advance row has no route and
        // no end date, so those slots are null.
        travelInbox = mutableListOf(
            TravelInboxRow("travel", "tr9", "TR-0015", "Hyderabad customer onboarding", "Rohan Mehta", "EMP-021",
                3_800_000, 1_500_000, "Mumbai → Hyderabad", day(-6), day(-4), day(1), "Manager"),
            TravelInboxRow("advance", "ad9", "ADV-0010", "Exhibition booth materials", "Priya Nair", "EMP-033",
                1_200_000, 1_200_000, null, day(-3), null, day(0), "Manager"),
        )
        // Rates are Double paise per km. 400.0 is ₹4.00 per km, and 150.0 is ₹1.50 per km for the
        // two-wheeler.
        vehicles = listOf(
            VehicleOption("v-car", "CAR", "Car (own)", ratePerKmPaise = 400.0, tollPerKmPaise = 3000.0, sortOrder = 1200, rateMinor = 212.0),
            VehicleOption("v-tw", "TW", "Two-wheeler (own)", capabilityKey = "two_wheeler", ratePerKmPaise = 150.0, tollPerKmPaise = 1500.0, sortOrder = 450),
        )
        // The timestamps are built by appending a time and a +05:30 offset to day(2). They form
        // valid ISO-8601 strings only if day returns a date without a time part.
        demoTrips = mutableListOf(
            TripOption("gt1", "${day(2)}T09:12:00+05:30", "${day(2)}T10:05:00+05:30",
                23.4, 23.1, pointCount = 412,
                startLabel = "Baner, Pune", endLabel = "Hinjewadi Phase 2",
                sourceDevice = "Pixel 8"),
        )
    }

    /**
     * Totals count top-level entries only; children are never added on their own. An entry marked
     * non-billable is skipped, and so is a parent with even one non-billable child, so en2 in r1
     * drops out of r1's totals whole because of its minibar child en2b.
     */
    private fun DemoReport.recalc() {
        // Running sums in paise, as Long: total, GST, CGST, SGST, IGST, reimbursable and spilled.
        var t = 0L; var g = 0L; var c = 0L; var s = 0L; var i = 0L; var reimb = 0L; var sp = 0L
        o@ for (e in entries) {
            if (e.isNonBillable) continue
            // The labelled continue moves to the next parent entry, so none of this parent's
            // amounts are summed.
            for (k in e.children) if (k.isNonBillable) continue@o
            t += e.transactionPaise; g += e.gstPaise; c += e.cgstPaise; s += e.sgstPaise; i += e.igstPaise
            reimb += e.reimbursablePaise; sp += e.spilledPaise
        }
        // These fields are fully replaced rather than added to, so calling recalc again after
        // editing entries gives the same result as building the report fresh.
        row.totalPaise = t; row.gstPaise = g; row.cgstPaise = c; row.sgstPaise = s
        row.igstPaise = i; row.reimbursablePaise = reimb; row.spilledPaise = sp
    }

    /**
     * Returns the same list that cfg.types holds.
     */
    override suspend fun listTypes() = types

}

package com.norvorix.feature.expenses.data

import com.norvorix.core.data.remote.ApiException

class DemoExpenseBackend : ExpenseBackend {
    private val advanceList = mutableListOf<AdvanceRow>()
    private val travelInbox = mutableListOf<TravelInboxRow>()

    // ===== Travel + allowances (demo) =====
    private val vehicles = listOf(
        VehicleOption("v-car", "car_2w", "Car (2 wheeler)"),
        VehicleOption("v-bike", "bike", "Bike / Scooter"),
    )
    private val demoTrips = listOf(
        TripOption("trip-1", "TRP-0002", "Mumbai → Hyderabad client visit", "approved"),
    )

    override suspend fun createAdvance(body: AdvanceInput): String {
        val id = newId()
        // The sequence starts at 11 and grows with the list size, so the first advance is ADV-0011
        // and the third is ADV-0013. The %04d format pads to four digits.
        val number = "ADV-%04d".format(advanceList.size + 11)
        // Inserting at index 0 keeps the newest advance first. The employee is always "e1".
        advanceList.add(0, AdvanceRow(id = id, number = number, employeeId = "e1", purpose = body.purpose, amount = body.amount, neededBy = body.neededBy, createdAt = now()))
        return id
    }

    override suspend fun advance(id: String): AdvanceDetail {
        val row = advanceList.find { it.id == id } ?: throw ApiException(404, "not_found", "Cash advance not found")
        return AdvanceDetail(row)
    }

    override suspend fun submitAdvance(id: String) {
        // An unknown id changes nothing and raises no error. Calling this again on the same
        // advance overwrites submittedAt.
        advanceList.replaceAll { if (it.id == id) it.copy(status = "submitted", submittedAt = now()) else it }
    }

    override suspend fun travelApprovals(): List<TravelInboxRow> {
        // The copy is taken before pause(), so callers get the inbox as it was when they called.
        val rows = travelInbox.toList(); pause(); return rows
    }

    override suspend fun travelApproval(type: String, id: String): TravelApprovalDetail {
        val r = travelInbox.find { it.id == id } ?: throw ApiException(404, "not_found", "Not found")
        // Any type other than "travel" is built as an advance detail.
        return if (type == "travel") {
            val req = TripRequest(id = r.id, number = r.number, employeeId = "e2", purpose = r.name, purposeNotes = "Onboarding the new customer's finance team", origin = "Mumbai", destination = "Hyderabad", outstationDays = 1, fromDate = r.startDate ?: "", toDate = r.endDate ?: "", transport = "air", estimatedBudget = r.amount, status = "submitted")
            // A missing advance amount becomes 0.
            val advRow = AdvanceRow(id = "x-adv", number = "ADV-NEW", employeeId = "e2", purpose = r.name, amount = r.advance ?: 0)
            TravelApprovalDetail(
                type = "travel",
                trip = TripDetail(req, ReportEmployee("e2", r.employeeCode, r.employeeName, "Sales"),
                    lines = listOf(EstimateLine("x1", "airfare", "Tickets (air / rail)", amount = 1400000), EstimateLine("x2", "hotel", "Hotel", amount = 1800000, nights = 2), EstimateLine("x3", "per_diem", "Per diem / meals", amount = 600000)),
                    advance = advRow),
            )
        } else {
            TravelApprovalDetail(type = "advance",
                advance = AdvanceDetail(AdvanceRow(id = r.id, number = r.number, employeeId = "e3", employeeName = r.employeeName, employeeCode = r.employeeCode, purpose = r.name, amount = r.amount, neededBy = r.startDate, status = "submitted")))
        }
    }

    override suspend fun decideTravel(type: String, id: String, verdict: String, comment: String): String {
        // The row leaves the inbox whatever the verdict is. An unknown id still returns a status.
        travelInbox.removeAll { it.id == id }
        // Any verdict other than "approve" or "send-back" counts as a rejection.
        return when (verdict) { "approve" -> "approved"; "send-back" -> "sent_back"; else -> "rejected" }
    }

    // ===== Allowances (travel) =====
    override suspend fun allowanceOptions() = AllowanceOptions(
        provider = ProviderStatus("estimate", false, "Straight-line distance \u00d7 1.3 (no route provider configured)"),
        types = AllowanceTypes(
            mileage = KindType("t-mileage", "MILEAGE", "Mileage", false),
            perDiem = KindType("t-perdiem", "PERDIEM", "Per Diem", false),
        ),
        perDiemBasis = "M2",
        mileage = MileageProfile(defaultMileageRate = 12.0, homeAddress = "Baner, Pune", defaultVehicleId = "v-car"),
        vehicles = vehicles,
        perDiemRates = listOf(
            PerDiemRateOption("pd1", "tier", 1, rate = 150000, cap = 600000),
            PerDiemRateOption("pd2", "tier", 2, rate = 120000),
            PerDiemRateOption("pd3", "tier", 3, rate = 100000),
        ),
        trips = demoTrips,
    ).also { pause() }

    override suspend fun route(body: RouteInput): RouteResult {
        // Fixed demo distance of 148 km, doubled for a round trip.
        val km = 148.0 * if (body.roundTrip) 2 else 1
        // This returns 148 km one way or 296 km for a round trip, whatever the route input.
        return RouteResult(km, "estimate", true, "Estimated: straight line × 1.3").also { pause() }
    }

}

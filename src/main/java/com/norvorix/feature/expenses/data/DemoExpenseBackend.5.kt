package com.norvorix.feature.expenses.data

import com.norvorix.core.data.remote.ApiException

class DemoExpenseBackend : ExpenseBackend {

    // ---------- Company cards ----------
    private val cardTxns = mutableListOf<CardTxn>()

    override suspend fun cards(all: Boolean) = MyCards(
        cards = listOf(MyCard("card1", "HDFC Corporate", "company", "4417", 200_000_00)),
        transactions = cardTxns.filter { all || it.state == "unreported" || it.state == "unassigned" },
    ).also { pause() }

    override suspend fun addCardTxn(txnId: String, body: AddCardTxnInput) {
        // Throws NoSuchElementException when no card transaction has this id.
        val txn = cardTxns.first { it.id == txnId }
        val r = find(body.reportId)
        // The type falls back from the caller's choice to the suggested type, then to "t-misc".
        val typeId = body.expenseTypeId ?: txn.suggestedTypeId ?: "t-misc"
        // A split records the business share and the personal share as separate itemisations.
        val items = if (body.personalAmount > 0) listOf(
            ItemisationInput(typeId, null, txn.amount - body.personalAmount, null, false, null, null, 0, 0, 0, 0),
            ItemisationInput(typeId, null, body.personalAmount, "Personal", true, null, null, 0, 0, 0, 0),
        ) else emptyList()
        // For example, a 10,000 charge with a personal amount of 2,500 becomes a 7,500 business
        // itemisation and a 2,500 personal one. With no personal share, the entry has no
        // itemisations.
        addEntry(
            r.row.id,
            EntryInput(kind = "card", typeId = typeId, date = txn.date, vendor = txn.merchant, amount = txn.amount, paymentMode = "company_card", cardTxnId = txnId, itemisations = items),
        )
    }

    override suspend fun matchCardTxn(txnId: String, body: MatchCardTxnInput) {
        val r = find(body.reportId)
        r.entries.replaceAll { if (it.id == body.entryId) it.copy(paymentMode = "company_card", cardTxnId = txnId) else it }
        // Moving the transaction to "draft" removes it from cards(false), which lists only
        // unreported and unassigned ones.
        cardTxns.replaceAll { if (it.id == txnId) it.copy(entryId = body.entryId, reportId = r.row.id, reportNumber = r.row.number, state = "draft", matches = emptyList()) else it }
    }

    // ---------- Travel requests ----------

    private val trips = mutableListOf<TripDetail>()

    override suspend fun travelConfig() = TravelConfig(
        travelBudget = 80.0, receiptDaysAfter = 30,
        advances = AdvanceBalance(outstanding = advanceList.sumOf { it.outstanding }, recoverable = 0),
        creditCardConnected = true, travelInbox = travelInbox.size,
    )
    override suspend fun travelRequests(): List<TripRow> {
        pause()
        return trips.map {
            val q = it.request
            TripRow(q.id, q.number, q.name, q.status, "Asha Verma", "EMP-014", q.fromCity, q.toCity, q.startDate, q.endDate, q.travelMode, q.totalEstimate, q.violations, q.submittedAt, null)
        }
    }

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
                // An advance is created only for a positive amount. A null or zero amount gives
                // none.
                AdvanceRow("$id-adv", "ADV-NEW", "e1", travelRequestId = id, reason = body.name, amount = it, needBy = body.advanceNeededBy)
            },
        )
        // New trips go first, so travelRequests lists the newest first.
        trips.add(0, detail)
        return id
    }

    override suspend fun travelRequest(id: String) =
        trips.find { it.request.id == id } ?: throw ApiException(404, "not_found", "Travel request not found")

    override suspend fun submitTravel(id: String) {
        val i = trips.indexOfFirst { it.request.id == id }
        // An unknown id does nothing here, while travelRequest throws a 404.
        if (i < 0) return
        trips[i] = trips[i].copy(
            request = trips[i].request.copy(status = "submitted", submittedAt = now()),
            steps = listOf(StepRow(newId(), 0, 0, "manager", "Manager", null, "Vikram Rao", null, null, null, false)),
        )
    }

    override suspend fun recallTravel(id: String) {
        val i = trips.indexOfFirst { it.request.id == id }
        // Only the status is reset. The approval steps and submittedAt stay as they were.
        if (i >= 0) trips[i] = trips[i].copy(request = trips[i].request.copy(status = "draft"))
    }

    override suspend fun reportFromTravel(id: String): String {
        // An unknown id throws before any report is created.
        val detail = travelRequest(id)
        val report = createReport(ReportInput(
            title = detail.request.name, purpose = detail.request.purpose,
            startDate = detail.request.startDate, endDate = detail.request.endDate,
            travelRequestId = id,
        ))
        return report.id
    }

    // ---------- Advances ----------

    private val advanceList = mutableListOf<AdvanceRow>()
    private val travelInbox = mutableListOf<TravelInboxRow>()

    /**
     * Returns the backing list itself, not a snapshot.
     */
    override suspend fun advances() = advanceList.also { pause() }
}

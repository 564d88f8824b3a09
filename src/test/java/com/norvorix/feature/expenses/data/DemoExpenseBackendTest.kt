/*
 * Exercises DemoExpenseBackend, an in-memory backend whose seeded records (reports r1, r2, r4, r5,
 * travel request tr9, advance ad9, card transactions ct1 to ct3) the assertions depend on. Each
 * test changes that data through the same suspend calls the app uses, so the tests run under
 * runTest. They cover policy violations on entries, submit blocking and recall, approver
 * decisions, advances and travel requests, and card transactions. JUnit builds a new test instance
 * per test, so every test starts from the seeded state.
 */
package com.norvorix.feature.expenses.data

import com.norvorix.core.data.remote.ApiException
import com.norvorix.core.data.remote.appJson
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DemoExpenseBackendTest {
    private val demo = DemoExpenseBackend()

    /**
     * Returns the new report's id paired with the saved meal entry's id. A t-meal entry of 200_000
     * with no receipt is what the tests use to trigger both the receipt rule and the
     * per-transaction cap.
     */
    private suspend fun draftWithMeal(amount: Long): Pair<String, String> {
        val report = demo.createReport(ReportInput("Team lunch"))
        val saved = demo.addEntry(report.id, EntryInput(expenseTypeId = "t-meal", date = "2026-01-05", amount = amount))
        return report.id to saved.id
    }

    @Test fun entriesGetTheReceiptRuleAndTheMealCap() = runTest {
        val (reportId, entryId) = draftWithMeal(200_000)
        val meal = demo.report(reportId).entries.single()
        // The two violations come in this order: missing_receipt first, then limit_txn.
        assertEquals(listOf("missing_receipt", "limit_txn"), meal.violations.map { it.code })
        assertTrue(meal.needsJustification)

        // Attaching a receipt to the entry clears only missing_receipt. The amount is unchanged,
        // so limit_txn stays.
        demo.addReceipt(reportId, ReceiptUpload("bill.jpg", "data:image/jpeg;base64,AAAA", entryId))
        assertEquals(listOf("limit_txn"), demo.report(reportId).entries.single().violations.map { it.code })

        // A 10_000 taxi without a receipt raises neither rule, so both rules depend on the expense
        // type or the amount.
        val taxi = demo.addEntry(reportId, EntryInput(expenseTypeId = "t-taxi", date = "2026-01-05", amount = 10_000))
        // addEntry returns the saved entry together with the updated report, so the check reads
        // the new entry from taxi.report.
        assertTrue(taxi.report!!.entries.first { it.id == taxi.id }.violations.isEmpty())
    }

    @Test fun submitIsBlockedUntilViolationsAreCleared() = runTest {
        val (reportId, entryId) = draftWithMeal(200_000)
        // The cast fails the test if submit returns normally or throws anything other than an
        // ApiException.
        val refused = runCatching { demo.submit(reportId) }.exceptionOrNull() as ApiException
        assertEquals("policy_violation", refused.code)
        // The error details are a JSON element, decoded with the shared appJson into
        // BlockerDetails. As a blocker, the cap appears as justification_required, not as
        // limit_txn.
        val blockers = appJson.decodeFromJsonElement(BlockerDetails.serializer(), refused.details!!).blockers
        assertEquals(listOf("missing_receipt", "justification_required"), blockers.map { it.code })

        demo.addReceipt(reportId, ReceiptUpload("bill.jpg", "data:image/jpeg;base64,AAAA", entryId))
        demo.justify(reportId, entryId, "Client dinner for six")
        // Both blockers are cleared, so submit succeeds. It creates one pending approval and makes
        // the report read-only.
        assertEquals("submitted", demo.submit(reportId).status)
        assertEquals("pending", demo.report(reportId).approvals.single().status)
        assertFalse(demo.report(reportId).report.editable)
        // Recalling a submitted report gives the status "recalled". Compare travel requests below,
        // which go back to "draft".
        assertEquals("recalled", demo.recall(reportId).status)
    }

    @Test fun approverVerdictsMoveReports() = runTest {
        // Only the seeded reports r4 and r5 wait for this approver.
        assertEquals(setOf("r4", "r5"), demo.approvals().map { it.reportId }.toSet())
        demo.decide("r4", "approve", null)
        // For "send-back", the comment is stored on the report's approval record.
        demo.decide("r5", "send-back", "Add the toll receipts")
        assertEquals("approved", demo.report("r4").report.status)
        assertEquals("sent_back", demo.report("r5").report.status)
        assertEquals("Add the toll receipts", demo.report("r5").approvals.single().comment)
        // r2 is not in the approvals list, yet deciding on it with the verb "no" still moves it,
        // to rejected.
        demo.decide("r2", "no", null)
        assertEquals("rejected", demo.report("r2").report.status)
        // Both waiting approvals are now decided, so none remain.
        assertTrue(demo.approvals().isEmpty())
    }

    @Test fun advancesAndTravelRequestsMoveThroughTheirStates() = runTest {
        // createAdvance returns the new advance's id, which is passed straight to advance() and
        // submitAdvance().
        val adv = demo.createAdvance(AdvanceInput("Conference fee", 500_000))
        assertEquals("draft", demo.advance(adv).advance.status)
        demo.submitAdvance(adv)
        // The new advance is the first item in advances().
        assertEquals("submitted", demo.advances().first().status)

        val trip = demo.createTravel(
            TravelRequestInput("Delhi audit", "Annual audit", "Pune", "Delhi", "2026-02-01", "2026-02-03",
                estimates = listOf(EstimateInput("hotel", 900_000, 2)), advanceAmount = 300_000),
        )
        // One hotel estimate of 900_000 with a count of 2 totals 900_000, so the count does not
        // multiply the amount.
        assertEquals(900_000, demo.travelRequest(trip).request.totalEstimate)
        demo.submitTravel(trip)
        assertEquals("submitted", demo.travelRequests().first { it.id == trip }.status)
        demo.recallTravel(trip)
        // Recalling a travel request puts it back to draft.
        assertEquals("draft", demo.travelRequest(trip).request.status)

        assertEquals("travel", demo.travelApproval("travel", "tr9").type)
        // decideTravel returns the new status as a plain string.
        assertEquals("sent_back", demo.decideTravel("travel", "tr9", "send-back", null))
        // Once tr9 is decided, only the seeded advance ad9 is waiting.
        assertEquals(listOf("ad9"), demo.travelApprovals().map { it.id })
    }

    @Test fun cardTransactionsAreAddedAndMatched() = runTest {
        assertEquals(listOf("ct1", "ct2", "ct3"), demo.cards().transactions.map { it.id })
        // Adding ct1 to r1 creates a company_card entry linked to that transaction. The entry is
        // split into two itemisations, and the second one equals the given personal amount.
        demo.addCardTxn("ct1", AddCardTxnInput("r1", personalAmount = 350_000))
        val added = demo.report("r1").entries.first { it.cardTxnId == "ct1" }
        assertEquals("company_card", added.paymentType)
        assertEquals(listOf(1_500_000L, 350_000L), added.itemisations.map { it.amount })

        // Matching links ct2 to the existing entry en1 instead of creating a new entry.
        demo.matchCardTxn("ct2", MatchCardTxnInput("r1", "en1"))
        assertEquals("ct2", demo.report("r1").entries.first { it.id == "en1" }.cardTxnId)
        // By default cards() leaves out transactions already added or matched. all = true returns
        // all three.
        assertEquals(listOf("ct3"), demo.cards().transactions.map { it.id })
        assertEquals(3, demo.cards(all = true).transactions.size)
    }
}

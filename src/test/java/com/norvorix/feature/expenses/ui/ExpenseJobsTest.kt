/*
 * Compose UI tests of the expense screens on the AppTest host. Most tests sign in to demo mode,
 * open a screen with an XRoutes route, and drive nodes found by their text. They then check the
 * result in the repo's backend through xd or in the op queue. Some tests switch demo mode off and
 * point the app at a MockWebServer, or at a local address that cannot be reached, to cover offline
 * queuing, a lost upload and file download. Receipt capture tests wait on coroutines started on
 * Dispatchers.Default, idling the main looper where the work needs it.
 */
package com.norvorix.feature.expenses.ui

import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavHostController
import com.norvorix.core.push.PushTarget
import com.norvorix.core.ui.common.todayIso
import com.norvorix.feature.expenses.data.EntryInput
import com.norvorix.feature.expenses.local.ExpenseOp
import com.norvorix.feature.expenses.trips.TripPoint
import com.norvorix.finance.AppTest
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StandInServer

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class ExpenseJobsTest : AppTest() {
    /**
     * Reads the repo's current backend on every use, so the checks see what the screens wrote.
     */
    private val xd get() = expenses.repo.backend()

    /**
     * Matches a label only on nodes that accept text, so the same words shown elsewhere do not
     * match.
     */
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    /**
     * Opens the first clickable node with the label, then clicks the first node showing the
     * option.
     */
    private fun pick(label: String, option: String) {
        compose.onAllNodes(hasText(label) and hasClickAction())[0].performClick()
        compose.onAllNodesWithText(option).onFirst().performClick()
    }

    private fun androidx.compose.ui.test.SemanticsNodeInteractionCollection.onFirst() = get(0)

    /**
     * Limits the match to nodes inside a dialog. Confirm buttons such as Approve and Delete share
     * their text with the button on the screen behind them.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    private fun offline() {
        // Turns off demo mode and points the app at a local port, so the create call cannot reach
        // a backend and is queued instead.
        app.container.settings.demoMode = false
        app.container.settings.serverUrl = "http://127.0.0.1:9"
    }

    @Test fun aQuickCaptureLandsInTheInboxAndIsAttachedToAReport() {
        signInDemo()
        // Real PNG bytes of a blank 40 by 60 bitmap.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // OCR answers on the main thread, so the test keeps that looper running while it waits.
        val stored = CoroutineScope(Dispatchers.Default).async { expenses.storeReceipt(readFileReceipt(png, "image/png", "bill.png")) }
        // Waits up to 10 s, idling the main looper on every check so the OCR reply can be
        // delivered.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); stored.isCompleted }
        val draft = stored.getCompleted()
        // A blank image yields no parsed fields.
        assertTrue(draft.parsed.isEmpty)
        assertEquals(listOf(draft.id), expenses.drafts.inbox.map { it.id })
        // A PDF gets no OCR input.
        assertNull(readFileReceipt(byteArrayOf(1), "application/pdf", "a.pdf").forOcr)

        // The receipt argument attaches the captured draft to the new entry.
        route(XRoutes.entry("r1", receipt = draft.id))
        waitFor("Receipt: bill.png")
        pick("Expense type", "Taxi / Cab")
        compose.onNodeWithText("Save expense").performScrollTo().performClick()
        waitUntil { xd.report("r1").entries.any { e -> e.receipts.any { it.fileName == "bill.png" } } }
        // Once the draft is attached to a saved entry, it leaves the inbox.
        assertTrue(expenses.drafts.inbox.isEmpty())
    }

    @Test fun aCapturedReceiptPickedWhileEditingGoesToThatEntry() {
        signInDemo()
        // A PDF has no OCR step, so this wait does not idle the looper.
        val stored = CoroutineScope(Dispatchers.Default).async { expenses.storeReceipt(readFileReceipt(byteArrayOf(1), "application/pdf", "bill.pdf")) }
        compose.waitUntil(10_000) { stored.isCompleted }
        // Opens the existing entry en3 for editing.
        route(XRoutes.entry("r1", entryId = "en3"))
        compose.onNodeWithText("From captured receipts").performScrollTo().performClick()
        compose.onNodeWithText("bill.pdf").performClick()
        waitFor("Receipt: bill.pdf")
        assertEquals("back", nav.previousBackStackEntry?.destination?.route)
    }

    @Test fun aSavedEntryWhoseReceiptUploadLosesTheNetworkQueuesOnlyTheReceipt() {
        val standIn = StandInServer(File("stubs/server/accounts.json"))
        val server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                // Only the receipt upload POST is cut off after the request is read. Every other
                // request goes to StandInServer.
                override fun dispatch(request: RecordedRequest) =
                    if (request.method == "POST" && request.path!!.endsWith("/receipts")) MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                    else standIn.dispatch(request)
            }
            start()
        }
        app.container.settings.serverUrl = server.url("/").toString()
        // Signs in for real against that server, so screens use the remote backend.
        runBlocking { app.container.session.signIn("asha@example.com", "asha-pass-1") }
        val stored = CoroutineScope(Dispatchers.Default).async { expenses.storeReceipt(readFileReceipt(byteArrayOf(1), "application/pdf", "bill.pdf")) }
        compose.waitUntil(10_000) { stored.isCompleted }
        // Run as the entry screen runs it, on the main thread (the test host resumes screen
        // coroutines on the network's thread, where navigation refuses to pop).
        val body = EntryInput(expenseTypeId = "t-taxi", date = todayIso(), amount = 0)
        CoroutineScope(Dispatchers.Main).launch {
            EntrySaveRoutine(false, null, expenses, stored.getCompleted(), NavHostController(app), snackbar, "Taxi", "r1",
                body, mutableStateOf(false), mutableStateOf(emptyList())).save()
        }
        // The save runs on Main, so the main looper is idled until the sender queues an op.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); expenses.queue.ops.isNotEmpty() }
        val op = expenses.queue.ops.single()
        assertEquals(ExpenseOp.UPLOAD_RECEIPT, op.type)
        // Only the receipt upload is queued. The entry itself reached the server, so the op refers
        // to a server id, not to a "local:" one.
        assertTrue(!op.entryRef!!.startsWith("local:"))
        server.shutdown()
    }

    @Test fun captureButtonsSayWhatTheyDo() {
        signInDemo()
        route(XRoutes.capture("quick"))
        waitFor("Allow")
        compose.onNodeWithText("Pick").assertExists()
    }

    @Test fun theDemoUserSeesTheReportsWaitingForTheirApproval() {
        signInDemo()
        route(XRoutes.HOME)
        waitFor("waiting for your approval")
    }

    @Test fun aReportCreatedOfflineIsQueuedAndOpensFromThePhone() {
        signInDemo()
        offline()
        route(XRoutes.REPORT_NEW)
        field("Report name").performTextInput("Offline trip")
        compose.onNodeWithText("Create report").performClick()
        // The report is created on the phone and queued as a single CREATE_REPORT op.
        waitFor("Saved on this phone")
        assertEquals(listOf(ExpenseOp.CREATE_REPORT), expenses.queue.ops.map { it.type })
        waitFor("Offline trip")
    }

    @Test fun anEntryOnAPhoneOnlyReportIsQueued() {
        signInDemo()
        // local:c1 exists only on the phone, so the new entry becomes an ADD_ENTRY op that refers
        // to it.
        route(XRoutes.entry("local:c1"))
        pick("Expense type", "Taxi / Cab")
        compose.onNodeWithText("Save expense").performScrollTo().performClick()
        waitUntil { expenses.queue.ops.isNotEmpty() }
        assertEquals("local:c1", expenses.queue.ops.single().reportRef)
        assertEquals(ExpenseOp.ADD_ENTRY, expenses.queue.ops.single().type)
    }

    @Test fun submitIsBlockedByAViolationAndADraftCanBeDeleted() {
        signInDemo()
        route(XRoutes.report("r1"))
        waitFor("Client visit")
        compose.onNodeWithText("Submit").performClick()
        // The seeded r1 has a violation, so submit shows the blocker dialog instead of submitting.
        waitFor("These must be fixed first:")
        inDialog("Close").performClick()
        compose.onNodeWithText("Delete draft").performScrollTo().performClick()
        inDialog("Delete").performClick()
        // After deletion, asking the backend for r1 fails.
        waitUntil { runCatching { xd.report("r1") }.isFailure }
    }

    @Test fun mileageIsRoutedPreviewedAndSaved() {
        signInDemo()
        route(XRoutes.mileage("r1"))
        waitFor("Vehicle")
        field("From").performTextInput("Baner")
        field("To").performTextInput("Hinjewadi")
        compose.onNodeWithText("Calculate route").performScrollTo().performClick()
        // The route comes back as 148 km. Manual entry then replaces it with 12 km, which requires
        // a reason.
        waitFor("Route: 148 km")
        compose.onNodeWithText("Manual km").performClick()
        field("Distance (km)").performTextInput("12")
        field("Why enter the distance by hand? (required)").performTextInput("No GPS")
        // The rate preview can take longer, so this waits up to 15 s.
        waitFor("per km", 15_000)
        compose.onNodeWithText("Save").performClick()
        // 12 km saves as 4_800, which is 400 per km in the same minor units.
        waitUntil { xd.report("r1").entries.any { it.kind == "mileage" && it.amount == 4_800L } }
    }

    @Test fun perDiemIsPreviewedAndSaved() {
        signInDemo()
        route(XRoutes.perDiem("r1"))
        field("City").performTextInput("Pune")
        compose.onNodeWithText("Next").performClick()
        compose.onNodeWithText("Lunch").performClick()
        compose.onNodeWithText("Next").performClick()
        // One lunch in Pune is previewed as 1,050.00 and stored as 105_000.
        waitFor("Save per diem 1,050.00")
        compose.onNodeWithText("Save per diem", substring = true).performClick()
        waitUntil { xd.report("r1").entries.any { it.kind == "per_diem" && it.amount == 105_000L } }
    }

    @Test fun aRecordedTripIsClaimed() {
        signInDemo()
        runBlocking {
            // Records a trip with no company: 11 points, 10 s apart.
            expenses.trips.start(1_000_000L, null)
            (0..10).forEach { expenses.trips.add(TripPoint(18.5 + it * 0.0009, 73.8, 1_000_000L + it * 10_000L)) }
            expenses.trips.stop(1_200_000L)
        }
        route(XRoutes.TRIP)
        compose.onNodeWithText("Claim in a report").performClick()
        waitFor("Which report should the mileage go into?")
        // Claiming the trip clears it from the recorder.
        assertTrue(!expenses.trips.value.value.exists)
        assertEquals(2, runBlocking { xd.allowanceOptions() }.trips.size)
    }

    @Test fun aCardChargeIsMatchedToItsExpense() {
        signInDemo()
        route(XRoutes.CARDS)
        waitFor("UBER INDIA")
        // Matches the UBER INDIA charge to its suggested expense. The checks below show that this
        // links ct2 to en1 on r1.
        compose.onNodeWithText("It's this one").performScrollTo().performClick()
        waitUntil { xd.report("r1").entries.first { it.id == "en1" }.cardTxnId == "ct2" }
        // The matched charge leaves the cards list.
        waitUntil { compose.onAllNodes(hasText("UBER INDIA")).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun aTravelRequestIsCreatedAndSubmitted() {
        signInDemo()
        route(XRoutes.TRAVEL_NEW)
        field("Trip name *").performTextInput("Delhi audit")
        field("Purpose *").performTextInput("Annual audit")
        // Removes three rows one at a time, always the first one still present.
        repeat(3) { compose.onAllNodesWithContentDescription("Remove").onFirst().performClick() }
        compose.onNodeWithText("Submit request").performScrollTo().performClick()
        waitUntil { xd.travelRequests().any { it.name == "Delhi audit" && it.status == "submitted" } }
        waitFor("Travel request submitted")
    }

    @Test fun anAdvanceIsCreatedAndSubmitted() {
        signInDemo()
        route(XRoutes.ADVANCE_NEW)
        field("Purpose").performTextInput("Conference fee")
        field("Amount").performTextInput("5000")
        compose.onNodeWithText("Submit request").performClick()
        // The 5000 typed in is stored as 500_000.
        waitUntil { xd.advances().first().let { it.purpose == "Conference fee" && it.status == "submitted" && it.amount == 500_000L } }
    }

    @Test fun aReportIsApprovedFromTheInbox() {
        signInDemo()
        route(XRoutes.APPROVALS)
        // EXP-0044 is the number shown for r4, the Dealer meet report.
        waitFor("EXP-0044")
        compose.onNodeWithText("EXP-0044").performClick()
        waitFor("Dealer meet")
        compose.onNodeWithText("Approve").performClick()
        inDialog("Approve").performClick()
        waitUntil { xd.report("r4").report.status == "approved" }
    }

    @Test fun reportsArePickedForBulkApproval() {
        signInDemo()
        route(XRoutes.APPROVALS)
        waitFor("EXP-0044")
        // Counts the waiting approvals first, so the final check does not depend on how many are
        // seeded.
        val waiting = runBlocking { xd.approvals() }.size
        // Ticks the first two selectable reports, which turns the bulk button into "Approve 2
        // reports".
        compose.onAllNodes(isToggleable()).apply { get(0).performClick(); get(1).performClick() }
        compose.onNodeWithText("Approve 2 reports").performClick()
        inDialog("Approve").performClick()
        waitFor("Approved")
        waitUntil { xd.approvals().size == waiting - 2 }
    }

    /**
     * Opens the finance view of r6 and applies a decision. Finance access is checked first,
     * because the screen needs financeCanProcess. A comment, if given, is typed into the dialog's
     * text field. The helper waits until r6 is no longer "approved", which is the state it starts
     * in, and returns the new status.
     */
    private fun financeDecision(button: String, comment: String?): String {
        signInDemo()
        waitUntil { expenses.access.value?.financeCanProcess == true }
        route(XRoutes.financeReport("r6"))
        waitFor("Training")
        compose.onNodeWithText(button).performClick()
        comment?.let { compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput(it) }
        inDialog(button).performClick()
        waitUntil { xd.report("r6").report.status != "approved" }
        return runBlocking { xd.report("r6") }.report.status
    }

    @Test fun financeApprovesForPayment() = assertEquals("approved_for_payment", financeDecision("Approve", null))

    @Test fun financeSendsBack() = assertEquals("sent_back", financeDecision("Send back", "Missing boarding pass"))

    @Test fun aReceiptIsShownAndShared() {
        signInDemo()
        val server = MockWebServer().apply {
            // A PDF reply whose Content-Disposition header carries the file name the screen should
            // show.
            enqueue(MockResponse().setBody("%PDF-1.4").setHeader("Content-Type", "application/pdf").setHeader("Content-Disposition", "attachment; filename=\"folio.pdf\""))
            start()
        }
        app.container.settings.demoMode = false
        app.container.settings.serverUrl = server.url("/").toString()
        route(XRoutes.receipt("rc2", false))
        waitFor("folio.pdf")
        compose.onNodeWithText("Share").performClick()
        // Share starts a chooser activity.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
        server.shutdown()
    }

    @Test fun expensePushesOpenTheirScreens() {
        // The push type picks the screen and the id picks the record. expense_approval uses its
        // third value to build a typed approval route and falls back to approval-report without
        // one. A blank id counts as no id, and an unknown type maps to null.
        assertEquals("x/report/r1", expenseRouteForPush(PushTarget("expense_update", "r1")))
        assertEquals(XRoutes.REPORTS, expenseRouteForPush(PushTarget("expense_update")))
        assertEquals("x/approval/advance/ad9", expenseRouteForPush(PushTarget("expense_approval", "ad9", "advance")))
        assertEquals("x/approval-report/r4", expenseRouteForPush(PushTarget("expense_approval", "r4")))
        assertEquals(XRoutes.APPROVALS, expenseRouteForPush(PushTarget("expense_approval")))
        assertEquals("x/finance/r6", expenseRouteForPush(PushTarget("expense_processing", "r6")))
        assertEquals(XRoutes.FINANCE, expenseRouteForPush(PushTarget("expense_processing", " ")))
        assertNull(expenseRouteForPush(PushTarget("payslip_ready", "p1")))
    }
}

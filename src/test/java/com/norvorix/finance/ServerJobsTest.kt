/*
 * Runs MainActivity against a StandInServer started on a local port for each test, for jobs whose
 * result depends on server answers: a refused password, a forced password change, choosing and
 * switching companies, a minimum app version, a revoked session, queued punches and expense
 * decisions sent once the server is back, an approval, and a receipt round trip. signIn drives the
 * sign-in screen's server settings so the app talks to this server. The server reads a per-test
 * copy of the accounts file, which tests may edit while it runs. Stopping it and starting it again
 * on the saved port makes it unreachable for a while.
 */
package com.norvorix.finance

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.norvorix.core.WorkManagerReady
import com.norvorix.core.data.SessionState
import com.norvorix.feature.expenses.data.EntryInput
import com.norvorix.feature.expenses.data.ReceiptUpload
import com.norvorix.feature.expenses.data.ReportInput
import com.norvorix.feature.expenses.ui.decideOrQueue
import com.norvorix.feature.expenses.work.ExpenseSyncWorker
import com.norvorix.finance.ui.MainActivity
import com.norvorix.finance.work.PunchUploadWorker
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StandInServer

/** The jobs that only a server decides, from MainActivity against the stand-in in stubs/server. */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(WorkManagerReady()).around(compose)
    private val app get() = compose.activity.application as CateyeApp
    /**
     * Read live on each access, so polling always sees the latest session state.
     */
    private val state get() = app.container.session.state.value
    /**
     * A temp copy made per test instance, so edits in one test never reach the file in
     * stubs/server or any other test.
     */
    private val accounts = File.createTempFile("accounts", ".json").apply { writeText(File("stubs/server/accounts.json").readText()) }
    private val server = StandInServer(accounts)
    /**
     * start() with no port returns the server's base URL.
     */
    private val url = server.start()
    private val port = url.substringAfterLast(':').trimEnd('/').toInt()

    /**
     * Stops the server after every test, including failed ones.
     */
    @After fun stop() = server.stop()

    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())
    private fun waitFor(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * As in waitFor, the suspend check runs under runBlocking each time the rule polls.
     */
    private fun waitUntil(check: suspend () -> Boolean) = compose.waitUntil(10_000) { runBlocking { check() } }

    /** Points the app at the stand-in through "Server settings" on the sign-in screen and signs in. */
    private fun signIn(email: String, password: String) {
        // The sign-in screen only shows once the session reaches SignedOut.
        compose.waitUntil(10_000) { state is SessionState.SignedOut }
        compose.onNodeWithText("Server settings").performClick()
        // Clears the address already in the field, or the typed URL would be joined to it.
        field("Server address").performTextClearance()
        field("Server address").performTextInput(url)
        compose.onNodeWithText("Use this server").performClick()
        field("Email").performTextInput(email)
        field("Password").performTextInput(password)
        compose.onNodeWithText("Sign in").performClick()
    }

    @Test fun aWrongPasswordIsRefusedAndTheRightOneSignsIn() {
        signIn("asha@example.com", "wrong")
        waitFor("The email or password is wrong.")
        // The refusal leaves the typed email in place, so only the password is replaced before the
        // retry.
        field("Password").performTextClearance()
        field("Password").performTextInput("asha-pass-1")
        compose.onNodeWithText("Sign in").performClick()
        compose.waitUntil(10_000) { state is SessionState.Ready }
    }

    @Test fun aNewPasswordIsSetWhenTheServerAsksForIt() {
        signIn("new.joiner@example.com", "first-pass-1")
        // For this account the server asks for a new password, so sign-in stops at the
        // change-password form.
        waitFor("New password")
        field("Current password").performTextInput("first-pass-1")
        field("New password").performTextInput("second-pass-2")
        compose.onNodeWithText("Change password").performClick()
        compose.waitUntil(10_000) { state is SessionState.Ready }
    }

    @Test fun twoCompaniesAreChosenFromAndSwitchedInProfile() {
        signIn("meera@example.com", "meera-pass-1")
        // The account belongs to two companies, so sign-in asks which one to use.
        waitFor("Choose a company")
        compose.onNodeWithText("South Labs LLP").performClick()
        // The header line shows the employee code and the chosen company.
        waitFor("LAB-007 · South Labs LLP")
        compose.onNodeWithContentDescription("Profile").performClick()
        waitFor("meera@example.com")
        // Scrolls the profile's scrollable container to the other company before clicking it.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("North Office Pvt Ltd"))
        compose.onNodeWithText("North Office Pvt Ltd").performClick()
        // The switch is confirmed by the stored company id, "c1", rather than by the screen.
        compose.waitUntil(10_000) { app.container.settings.companyId == "c1" }
        compose.onNodeWithContentDescription("Back").performClick()
        // Back on home, the header shows the code for the other company.
        waitFor("EMP-022 · North Office Pvt Ltd")
    }

    @Test fun anOutdatedAppIsStoppedUntilTheMinimumIsMet() {
        // Raises the minimum version in the copy. The replace needs this exact spacing and
        // quoting, or nothing changes and the update screen never shows.
        accounts.writeText(accounts.readText().replace("\"minAppVersion\": \"1.0.0\"", "\"minAppVersion\": \"2.0.0\""))
        signIn("asha@example.com", "asha-pass-1")
        waitFor("Update required")
        // Restores the lower minimum. "Check again" can then pass only if the server reads the
        // file again.
        accounts.writeText(accounts.readText().replace("\"2.0.0\"", "\"1.0.0\""))
        compose.onNodeWithText("Check again").performClick()
        compose.waitUntil(10_000) { state is SessionState.Ready }
    }

    @Test fun aSessionTheServerEndsSignsOutWithTheMessage() {
        signIn("asha@example.com", "asha-pass-1")
        compose.waitUntil(10_000) { state is SessionState.Ready }
        waitFor("Latest payslip")
        // Ends every session on the server. The app learns of it only on its next call.
        server.revokeAll()
        // The call is expected to fail, so runCatching keeps that failure from ending the test.
        runBlocking { runCatching { app.container.session.api { leave() } } }
        waitFor("Your session has ended. Please sign in again.")
        // The session itself must have moved to SignedOut, not just shown the message.
        assertTrue(state is SessionState.SignedOut)
    }

    @Test fun aCheckInReachesTheServerAndAnOfflineOneIsSentLater() {
        // Gives the device internet capability before anything checks it.
        online(app)
        signIn("ravi@example.com", "ravi-pass-1")
        waitFor("Latest payslip")
        compose.onNodeWithText("Check in").performClick()
        waitFor("Done")
        // The check-in is confirmed on the server, not only on screen.
        waitUntil { app.container.session.api { home() }.checkedIn }
        compose.onNodeWithText("Done").performClick()
        waitFor("Check out")
        // With the server down, the check-out cannot be sent and lands in the punch queue.
        server.stop()
        compose.onNodeWithText("Check out").performClick()
        waitUntil { app.container.queue.all().size == 1 }
        // Restarts on the same port, so the address the app saved still reaches the server.
        server.start(port)
        val sent = runBlocking { TestListenableWorkerBuilder<PunchUploadWorker>(app).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), sent)
        // The queued check-out has now reached the server.
        assertTrue(runBlocking { app.container.session.api { home() }.checkedOut })
    }

    @Test fun anApproverApprovesAReport() {
        signIn("asha@example.com", "asha-pass-1")
        waitFor("Latest payslip")
        compose.onNodeWithText("Expenses").performClick()
        waitFor("waiting for your approval")
        compose.onNodeWithText("waiting for your approval", substring = true).performScrollTo().performClick()
        waitFor("EXP-0044")
        compose.onNodeWithText("EXP-0044").performClick()
        waitFor("Dealer meet")
        compose.onNodeWithText("Approve").performClick()
        compose.onNode(hasText("Approve") and hasAnyAncestor(isDialog())).performClick()
        // Confirmed by reading report "r4" back through the expenses repository.
        waitUntil { app.container.expenses.repo.call { report("r4") }.report.status == "approved" }
    }

    @Test fun aReportWithAReceiptIsSubmittedAndTheReceiptOpens() = runBlocking {
        signIn("asha@example.com", "asha-pass-1")
        compose.waitUntil(10_000) { state is SessionState.Ready }
        // From here the test calls the expenses repository directly rather than the screens.
        val x = app.container.expenses
        val report = x.repo.call { createReport(ReportInput(name = "Pune visit")) }
        val types = x.repo.call { config() }.regularTypes
        // The type id is looked up by name in the server's config; first throws if no type has
        // that name.
        val entry = x.repo.call { addEntry(report.id, EntryInput(expenseTypeId = types.first { it.name == "Taxi / Cab" }.id, date = "2026-12-01", merchant = "Meru", amount = 50_000)) }
        val pdf = "%PDF-1.4 fare".toByteArray()
        // The receipt travels as a base64 data URL tied to the entry id.
        val upload = x.repo.call { addReceipt(report.id, ReceiptUpload("fare.pdf", "data:application/pdf;base64," + java.util.Base64.getEncoder().encodeToString(pdf), entry.id)) }
        x.repo.call { submit(report.id, null) }
        assertEquals("submitted", x.repo.call { report(report.id) }.report.status)
        val file = x.repo.call { receipt(upload.id) }
        assertEquals("fare.pdf", file.fileName)
        // contentEquals compares the arrays' bytes, whereas == would compare references.
        assertTrue(file.bytes.contentEquals(pdf))
    }

    @Test fun anExpenseDecisionMadeWhileTheServerIsDownIsSentWhenItIsBack() {
        signIn("asha@example.com", "asha-pass-1")
        compose.waitUntil(10_000) { state is SessionState.Ready }
        val x = app.container.expenses
        server.stop()
        // With the server down, the decision is queued and decideOrQueue returns false.
        assertFalse(runBlocking { decideOrQueue(x, "report", "r4", "approve", null, "EXP-0044") })
        // Exactly one queued operation holds the approval.
        assertEquals(1, x.queue.ops.size)
        server.start(port)
        // ExpenseSyncWorker sends the queued decision now that the server is back on the same
        // port.
        val sent = runBlocking { TestListenableWorkerBuilder<ExpenseSyncWorker>(app).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), sent)
        assertEquals("approved", runBlocking { x.repo.call { report("r4") } }.report.status)
    }
}

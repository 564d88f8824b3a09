/*
 * Tests the HR jobs (check-in, attendance, leave, requests, pay, declarations and profile) by
 * hosting each screen alone through AppTest or calling its suspend helpers directly, then checking
 * the demo backend through demo. The check-in tests also cover the offline path: the punch goes to
 * app.container.queue, and PunchUploadWorker, built with TestListenableWorkerBuilder and run with
 * doWork, either sends it or parks it as failed. Reminders.next and describe are tested as plain
 * functions with no UI. demoMode and serverUrl are switched mid-test to choose where a call goes.
 */
package com.norvorix.finance

import android.content.Intent
import android.net.Uri
import com.norvorix.core.device.Files
import com.norvorix.core.ui.common.userMessage
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.navigation.compose.rememberNavController
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.runtime.mutableStateOf
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.norvorix.core.data.remote.ApiException
import com.norvorix.core.data.remote.PortalRequest
import com.norvorix.core.data.remote.ProofUpload
import com.norvorix.finance.core.Reminders
import com.norvorix.finance.data.local.QueuedPunch
import com.norvorix.finance.ui.attendance.AttendanceScreen
import com.norvorix.finance.ui.attendance.saveRegularisation
import com.norvorix.finance.ui.checkin.CheckInScreen
import com.norvorix.finance.ui.common.describe
import com.norvorix.finance.ui.leave.LeaveScreen
import com.norvorix.finance.ui.pay.PayScreen
import com.norvorix.finance.ui.pay.downloadPayslip
import com.norvorix.finance.ui.pay.submitDeclaration
import com.norvorix.finance.ui.profile.ProfileScreen
import com.norvorix.finance.ui.requests.RequestsScreen
import com.norvorix.finance.work.PunchUploadWorker
import java.io.File
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HrJobsTest : AppTest() {
    /**
     * Selfie and location are both off, so the screen goes straight to sending the punch. The
     * trailing lambda ignores completion.
     */
    private fun checkIn() = show { CheckInScreen("in", "office", needSelfie = false, needLocation = false) {} }

    @Test fun checkInSendsThePunch() {
        signInDemo()
        // Gives the network internet capability before the screen checks connectivity.
        online(app)
        checkIn()
        waitFor("Done")
        // Reads the backend directly, so the assertion checks what was stored, not what the screen
        // shows.
        val today = runBlocking { demo.home() }
        assertTrue(today.checkedIn)
    }

    @Test fun withNoCameraTheSelfieStepSaysSo() {
        signInDemo()
        // With the permission granted, the message checked below is the camera start failure
        // rather than a permission request.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        show { CheckInScreen("in", "office", needSelfie = true, needLocation = false) {} }
        waitFor("The camera could not be started.")
    }

    @Test fun checkInOfflineIsQueuedAndTheWorkerSendsIt() {
        signInDemo()
        // With demo mode off and an address the test expects no answer from, the device reports
        // online, yet the send fails and the punch is queued.
        app.container.settings.demoMode = false
        app.container.settings.serverUrl = "http://127.0.0.1:9"
        online(app)
        checkIn()
        waitFor("OK")
        assertEquals(1, runBlocking { app.container.queue.all() }.size)

        // Turning demo mode back on sends the worker's upload to the demo backend, which accepts
        // it.
        app.container.settings.demoMode = true
        val result = runBlocking { TestListenableWorkerBuilder<PunchUploadWorker>(app).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        assertTrue(runBlocking { app.container.queue.all() }.isEmpty())
        // The sent punch appears on the backend with status "pending".
        assertTrue(runBlocking { demo.home() }.punches.any { it.status == "pending" })
    }

    @Test fun aRefusedQueuedPunchIsParkedAsFailed() = runBlocking {
        signInDemo()
        // The server answers the one queued request with 422 and a JSON error body whose message
        // the worker is expected to keep.
        val server = MockWebServer().apply { enqueue(MockResponse().setResponseCode(422).setBody("""{"error":{"message":"Too far from the office"}}""")); start() }
        app.container.settings.demoMode = false
        app.container.settings.serverUrl = server.url("/").toString()
        // Queued directly with a fixed capture time, so no screen is involved.
        app.container.queue.enqueue(QueuedPunch("c1", "in", "office", capturedAt = "2026-01-05T09:00:00Z"))
        TestListenableWorkerBuilder<PunchUploadWorker>(app).build().doWork()
        // single() shows that the refused punch stays in the queue rather than being dropped.
        val parked = app.container.queue.all().single()
        assertEquals("failed", parked.state)
        assertEquals("Too far from the office", parked.lastError)
        server.shutdown()
    }

    @Test fun remindersFallOnTheNextWorkingShiftBoundary() {
        val ist = ZoneId.of("Asia/Kolkata")
        // A Saturday at 20:00 in that zone, after the day's shift has ended.
        val saturdayNight = ZonedDateTime.of(2026, 1, 3, 20, 0, 0, 0, ist)
        val next = Reminders.next(saturdayNight, "09:30", "18:30", listOf(0))!!
        // The next boundary is 09:30 two days later, and it is a check-in.
        assertEquals(ZonedDateTime.of(2026, 1, 5, 9, 30, 0, 0, ist), next.at)
        assertEquals(Reminders.Kind.CHECK_IN, next.kind)
        val afternoon = ZonedDateTime.of(2026, 1, 5, 12, 0, 0, 0, ist)
        // At noon, inside the shift, the next boundary is the end, a check-out. The start also
        // parses with a one-digit hour, "9:30".
        assertEquals(Reminders.Kind.CHECK_OUT, Reminders.next(afternoon, "9:30", "18:30", listOf(0))!!.kind)
        // An unparsable start time yields null rather than an exception.
        assertEquals(null, Reminders.next(afternoon, "bad", "18:30", listOf(0)))
    }

    @Test fun attendanceShowsTheMonthAndADay() {
        signInDemo()
        show { AttendanceScreen() }
        waitFor("Present")
    }

    @Test fun regularisationNeedsAReasonAndReachesTheBackend() = runBlocking {
        signInDemo()
        // An empty out time and a reason of two letters inside spaces must fail with an
        // ApiException of status 422. The cast fails the test if the call returns normally or
        // throws another type.
        val short = runCatching {
            app.container.saveRegularisation({}, "2026-01-05", mutableStateOf("09:30"), mutableStateOf(""), mutableStateOf("office"), mutableStateOf(" ab "))
        }.exceptionOrNull() as ApiException
        assertEquals(422, short.status)
        var done = false
        // Full times and a real reason reach the backend, and the callback receives true.
        app.container.saveRegularisation({ done = it }, "2026-01-05", mutableStateOf("09:30"), mutableStateOf("18:30"), mutableStateOf("office"), mutableStateOf("Forgot to punch"))
        assertTrue(done)
        // single() also proves that exactly one regularisation request exists afterwards.
        assertEquals("regularisation", demo.requests("regularisation").single().kind)
    }

    @Test fun leaveAppliesAndListsAndWfhIsRequested() {
        signInDemo()
        show { LeaveScreen() }
        waitFor("Apply for leave")
        // Waiting for the balance text makes sure the leave data has loaded before Apply is
        // clicked.
        waitFor("(6.5 available)")
        compose.onNodeWithText("Apply").performClick()
        // Polls the backend, so it passes only once the new request has reached it, not merely
        // when the screen reacts.
        waitUntil { demo.leave().requests.size == 2 }
        compose.onNodeWithText("Work from home").performClick()
        waitFor("Request work from home")
        compose.onNodeWithText("Request").performClick()
        waitUntil { demo.requests("wfh").size == 2 }
    }

    @Test fun requestsFilterAndCancel() {
        signInDemo()
        show { RequestsScreen() }
        waitFor("Plumber visit")
        compose.onNodeWithText("Leave").performClick()
        // After the Leave filter is chosen, the "Plumber visit" item must disappear from the list.
        waitUntil { compose.onAllNodes(hasText("Plumber visit")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("WFH").performClick()
        waitFor("Cancel request")
        compose.onNodeWithText("Cancel request").performClick()
        // The dialog's "Cancel it" confirms. The cancel is then checked on the backend, not on
        // screen.
        compose.onNode(hasText("Cancel it") and hasAnyAncestor(isDialog())).performClick()
        waitUntil { demo.requests("wfh").single().status == "cancelled" }
    }

    @Test fun payslipsListTaxStatementAndDeclarations() {
        signInDemo()
        // A fresh nav controller is enough, since only tab switches are used.
        show { PayScreen(rememberNavController()) }
        waitFor("Net paid")
        compose.onNodeWithText("Tax").performClick()
        waitFor("Salary this year")
        compose.onNodeWithText("Declarations").performClick()
        waitFor("Investment declaration")
    }

    @Test fun payslipPdfIsSavedAndShared() = runBlocking {
        signInDemo()
        downloadPayslip(app, app.container, "run-2026-01", "2026-01-01", share = true)
        // ISO_8859_1 maps each byte to one char, so startsWith compares the raw "%PDF" header
        // bytes.
        assertTrue(File(app.cacheDir, "files/payslip-2026-01.pdf").readText(Charsets.ISO_8859_1).startsWith("%PDF"))
        // With share = true, the next activity the app started must be the system chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
    }

    @Test fun declarationsSaveAndProofsAreSizeLimited() = runBlocking {
        signInDemo()
        var saved: com.norvorix.core.data.remote.Declaration? = null
        // The callback receives the declaration as the backend saved it.
        submitDeclaration(app.container, "2025-04-01", JsonObject(mapOf("sec80C" to JsonPrimitive(5_000_00))), { saved = it })
        // The value comes back as a JSON number, and toString then toLong must give 500000 again.
        assertEquals(5_000_00L, saved!!.values["sec80C"].toString().toLong())
        // 1,400,000 base64 characters decode to 1,050,000 bytes, and the backend must refuse this
        // with 413.
        val big = "data:application/pdf;base64," + "A".repeat(1_400_000)
        val refused = runCatching { demo.addProof(ProofUpload("2025-04-01", "80C", "big.pdf", big)) }.exceptionOrNull() as ApiException
        assertEquals(413, refused.status)
        // 1,100,000 bytes is more than the 1,048,576-byte limit passed to Files.read below.
        val picked = File(app.cacheDir, "big.pdf").apply { writeBytes(ByteArray(1_100_000)) }
        val tooBig = runCatching { Files.read(app, Uri.fromFile(picked), 1024 * 1024) }.exceptionOrNull()!!
        // userMessage turns the read failure into the text a user sees.
        assertEquals("The file is larger than 1 MB.", userMessage(tooBig))
        demo.addProof(ProofUpload("2025-04-01", "80D", "ok.pdf", "data:application/pdf;base64,AAAA"))
        assertEquals(listOf("80C", "80D"), demo.declarations("2025-04-01").proofs.map { it.section })
    }

    @Test fun requestSummariesSayWhatWasAsked() {
        val leave = PortalRequest("1", "leave", fromDate = "2026-01-05", toDate = "2026-01-06", days = 2.0, leaveTypeId = "cl")
        assertEquals("CL · 5 Jan 20266 Jan 2026 · 2 day", describe(leave, mapOf("cl" to "CL")))
        val reg = PortalRequest("2", "regularisation", fromDate = "2026-01-05", payload = JsonObject(mapOf("inTime" to JsonPrimitive("09:30"), "outTime" to JsonPrimitive("18:00"))))
        // A regularisation summary joins the date with the in and out times.
        assertEquals("Regularisation · 5 Jan 2026 · 09:30–18:00", describe(reg))
        val profile = PortalRequest("3", "profile", payload = JsonObject(mapOf("changes" to JsonObject(mapOf("ifsc" to JsonPrimitive("X"), "pan" to JsonPrimitive("Y"))))))
        // The "ifsc" key is shown upper-cased, while "pan" stays as written.
        assertEquals("Profile change: IFSC, pan", describe(profile))
    }

    @Test fun profileShowsDetailsAndSendsAChangeRequest() {
        signInDemo()
        show { ProfileScreen(rememberNavController(), null) {} }
        waitFor("My details")
        // Found by label plus text action, since "Phone" may also appear as plain text.
        compose.onNode(hasText("Phone") and hasSetTextAction()).performTextInput("9800000000")
        compose.onNodeWithText("Submit for approval").performScrollTo().performClick()
        // Submitting creates a profile change request on the backend; the wait polls until the
        // count reaches two.
        waitUntil { demo.requests("profile").size == 2 }
    }
}

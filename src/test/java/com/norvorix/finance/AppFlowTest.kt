/*
 * Drives the real MainActivity end to end on the demo backend, one user job per test: home and
 * settings, the shift-reminders switch and its WorkManager job, an expense decision, and an
 * expense form that survives a visit to the scanner. Each test first calls signInDemo, which waits
 * for the session to settle in SignedOut, turns demo mode on and signs in, so later steps see home
 * screen data. The rule chain readies WorkManager before the compose rule launches the activity.
 * The text helpers poll the semantics tree until a label appears.
 */
package com.norvorix.finance

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.norvorix.core.data.SessionState
import com.norvorix.finance.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.RuleChain
import com.norvorix.core.WorkManagerReady
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's jobs through its own shell, on the demo backend. */
@RunWith(RobolectricTestRunner::class)
class AppFlowTest {
    /**
     * This rule launches MainActivity, but it runs only inside the chain below, not as a rule of
     * its own.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * RuleChain applies the outer rule first and tears it down last, so WorkManagerReady is in
     * place before the activity starts.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(WorkManagerReady()).around(compose)
    /**
     * Reached through the activity, so it is only valid once the compose rule has launched it.
     */
    private val app get() = compose.activity.application as CateyeApp

    /**
     * Polls for an exact full-text match for up to ten seconds and fails the test on timeout.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithTextExists(text) }
    /**
     * Joining the label with hasSetTextAction picks the editable field rather than any plain text
     * with the same words.
     */
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    private fun signInDemo() {
        // Waiting for SignedOut lets the app finish starting before demo mode is switched and the
        // sign-in is run.
        compose.waitUntil(10_000) { app.container.session.state.value is SessionState.SignedOut }
        // Demo mode is set before signIn so that the sign-in goes to the demo backend.
        app.container.settings.demoMode = true
        runBlocking { app.container.session.signIn("asha@example.com", "x") }
        // Answers the biometric offer at once; each test below expects home screen content
        // straight after this call.
        app.container.session.biometricOfferAnswered()
    }

    @Test fun homeShowsTheDayAndOpensExpenses() {
        signInDemo()
        // "Latest payslip" shows that the home screen has loaded its data before its buttons are
        // checked.
        compose.waitUntil(10_000) { compose.onAllNodesWithTextExists("Latest payslip") }
        compose.onNodeWithText("Check in").assertExists()
        compose.onNodeWithText("Expenses").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithTextExists("My reports") }
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithTextExists("Shift reminders") }
        // Opening Expenses and then Settings must not move the session out of Ready.
        assertTrue(app.container.session.state.value is SessionState.Ready)
    }

    @Test fun theShiftRemindersSwitchShowsWhatItSets() {
        signInDemo()
        waitFor("Latest payslip")
        compose.onNodeWithContentDescription("Settings").performClick()
        waitFor("Shift reminders")
        // Takes the second toggleable node on the settings screen, so the test depends on the
        // order of the switches there.
        val reminders = compose.onAllNodes(isToggleable())[1]
        // single() fails unless the unique name "shift-reminder" holds exactly one WorkInfo at
        // each read.
        val work = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("shift-reminder").get().single().state }
        // After sign-in the switch is on, so the first click turns it off and must cancel the job,
        // and the second must enqueue it again.
        reminders.performClick().assertIsOff()
        assertEquals(WorkInfo.State.CANCELLED, work())
        reminders.performClick().assertIsOn()
        assertEquals(WorkInfo.State.ENQUEUED, work())
    }

    @Test fun aDecisionsDoneMessageShowsAfterItsScreenCloses() {
        signInDemo()
        compose.onNodeWithText("Expenses").performClick()
        // Matches by substring because the label carries more words around "waiting for your
        // approval".
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("waiting for your approval", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("waiting for your approval", substring = true).performScrollTo().performClick()
        waitFor("EXP-0045")
        compose.onNodeWithText("EXP-0045").performScrollTo().performClick()
        compose.onNodeWithText("Send back").performClick()
        // The reason goes into the text field inside the dialog, not into any field on the screen
        // behind it.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Add the hotel bill")
        // Two nodes read "Send back": the button that opened the dialog and the dialog's confirm.
        // The ancestor check clicks the confirm.
        compose.onNode(hasText("Send back") and hasAnyAncestor(isDialog())).performClick()
        // This text is expected after the report screen has closed, so whatever shows it must
        // outlive that screen.
        waitFor("Sent back to the employee")
    }

    @Test fun whatWasTypedInANewExpenseStaysAcrossAVisitToTheScanner() {
        signInDemo()
        compose.onNodeWithText("Expenses").performClick()
        waitFor("Client visit — Pune")
        compose.onNodeWithText("Client visit — Pune").performScrollTo().performClick()
        compose.onNodeWithText("+ Add Expense").performClick()
        compose.onNodeWithText("Enter manually").performClick()
        compose.onNodeWithText("Expense type").performClick()
        compose.onNodeWithText("Taxi / Cab").performClick()
        field("Merchant").performTextInput("Meru")
        compose.onNodeWithText("Scan a receipt").performClick()
        // The compose test's effects resume off the main thread after a file read, so the test leaves the
        // scanner with Back, which drops the form's state the same way a scan does.
        waitFor("Pick")
        // onBackPressed has to run on the main thread, hence runOnUiThread.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("Merchant")
        // Both the chosen type and the typed merchant must still be in the form after the return.
        compose.onNodeWithText("Taxi / Cab").assertExists()
        compose.onNodeWithText("Meru").assertExists()
    }
}

/**
 * True as soon as any node's text equals the given text exactly. No match gives false rather than
 * an error, so it can be polled inside waitUntil.
 */
fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextExists(text: String): Boolean =
    onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()

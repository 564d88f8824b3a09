package com.norvorix.finance

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.norvorix.core.data.SessionState
import com.norvorix.finance.ui.MainActivity
import kotlinx.coroutines.runBlocking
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
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(WorkManagerReady()).around(compose)
    private val app get() = compose.activity.application as CateyeApp

    private fun signInDemo() {
        compose.waitUntil(10_000) { app.container.session.state.value is SessionState.SignedOut }
        app.container.settings.demoMode = true
        runBlocking { app.container.session.signIn("asha@example.com", "x") }
        app.container.session.biometricOfferAnswered()
    }

    @Test fun homeShowsTheDayAndOpensExpenses() {
        signInDemo()
        compose.waitUntil(10_000) { compose.onAllNodesWithTextExists("Latest payslip") }
        compose.onNodeWithText("Check in").assertExists()
        compose.onNodeWithText("Expenses").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithTextExists("My reports") }
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithTextExists("Shift reminders") }
        assertTrue(app.container.session.state.value is SessionState.Ready)
    }
}

fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextExists(text: String): Boolean =
    onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()

/*
 * Starts MainActivity through ActivityScenario as the system would, with no WorkManager test
 * helper. The tests check three things: that sign-in schedules work on the app's own WorkManager,
 * that a notification intent opens its screen on a cold start, and that leaving the app locks the
 * session unless the app's own picker is open. The compose rule is empty, so it only polls the
 * semantics of whatever activity the scenario launched.
 */
package com.norvorix.finance

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.norvorix.core.data.SessionState
import com.norvorix.core.push.Notifications
import com.norvorix.finance.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's shell started as the system starts it: no test helpers for WorkManager, a push intent, the foreground. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    /**
     * An empty rule launches nothing; each test starts MainActivity with ActivityScenario and
     * closes it through use.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: CateyeApp = ApplicationProvider.getApplicationContext()

    private fun signInDemo() {
        app.container.settings.demoMode = true
        runBlocking { app.container.session.signIn("asha@example.com", "x") }
        app.container.session.biometricOfferAnswered()
    }

    @Test fun signingInSchedulesTheRemindersAndExpenseSyncWithTheAppsOwnWorkManager() {
        // An earlier test's WorkManager must not answer for this app.
        WorkManagerImpl.setDelegate(null)
        // Also clears the cached default instance by reflection, so getInstance below must create
        // one for this app.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(10_000) { app.container.session.state.value is SessionState.SignedOut }
            signInDemo()
            val wm = WorkManager.getInstance(app)
            // Exactly one WorkInfo under each unique name shows that each job was scheduled once.
            assertEquals(1, wm.getWorkInfosForUniqueWork("shift-reminder").get().size)
            assertEquals(1, wm.getWorkInfosForUniqueWork("expense-queue").get().size)
        }
    }

    @Test fun aNotificationTapOpensItsScreenOnAColdStart() {
        // Signed in before launch, so the activity starts straight into a signed-in session.
        signInDemo()
        // The extra type "payslip_ready" is expected to open the pay screen, recognised by its
        // "Net paid" text.
        val tap = Intent(app, MainActivity::class.java).putExtra(Notifications.EXTRA_TYPE, "payslip_ready")
        ActivityScenario.launch<MainActivity>(tap).use {
            compose.waitUntil(10_000) { compose.onAllNodesWithTextExists("Net paid") }
        }
    }

    @Test fun leavingTheAppLocksItButItsOwnPickerDoesNot() {
        signInDemo()
        app.container.settings.biometricEnabled = true
        // Writes values under "biometric" and "biometricIv" in the "tokens" preferences; commit
        // stores them before the activity starts.
        app.getSharedPreferences("tokens", Context.MODE_PRIVATE).edit().putString("biometric", "x").putString("biometricIv", "y").commit()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { it.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT), 1) }
            // The document picker was started from the activity just before, so this trip to the
            // background is one the app itself began.
            scenario.moveToState(Lifecycle.State.CREATED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            // Coming back from the picker must leave the session Ready.
            assertTrue(app.container.session.state.value is SessionState.Ready)
            scenario.moveToState(Lifecycle.State.CREATED)
            // A second trip to CREATED, with no picker started, must lock the session.
            assertEquals(SessionState.Locked, app.container.session.state.value)
        }
    }
}

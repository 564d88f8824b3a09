package com.norvorix.core.ui

import androidx.compose.material3.Text
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.fragment.app.FragmentActivity
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.norvorix.core.HostActivityDeclared
import com.norvorix.core.TestCoreApp
import com.norvorix.core.data.SessionState
import com.norvorix.core.data.remote.ApiException
import com.norvorix.core.ui.common.LoadView
import com.norvorix.core.ui.common.rememberLoad
import com.norvorix.core.ui.theme.CateyeTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestCoreApp::class)
class CoreScreensTest {
    private val compose = createAndroidComposeRule<FragmentActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(HostActivityDeclared()).around(compose)
    private val core get() = ApplicationProvider.getApplicationContext<TestCoreApp>().core

    @Test fun demoSwitchOnTheSignInScreenSignsInWithAnything() {
        compose.setContent { CateyeTheme { CoreRoot { Text("Main shell") } } }
        compose.waitUntil { core.session.state.value is SessionState.SignedOut }
        compose.onNodeWithText("Sign in").assertIsNotEnabled()
        compose.onNodeWithText("Server settings").performClick()
        compose.onNode(isToggleable()).performClick()
        assertTrue(core.settings.demoMode)
        compose.onNodeWithText("Sign in").assertIsEnabled().performClick()
        compose.waitUntil(5_000) { core.session.state.value is SessionState.Ready }
        compose.onNodeWithText("Main shell").assertExists()
        compose.onNodeWithText("Not now").performClick()
        assertEquals(SessionState.Ready(offerBiometric = false), core.session.state.value)
        assertTrue(core.settings.biometricOffered)
    }

    @Test fun loadShowsTheServersErrorAndRetryLoadsAgain() {
        var calls = 0
        compose.setContent {
            CateyeTheme {
                val state = rememberLoad("k") { if (calls++ == 0) throw ApiException(503, "http_503", "Server down") else "Loaded" }
                LoadView(state) { item { Text(it) } }
            }
        }
        compose.onNodeWithText("Server down").assertExists()
        compose.onNodeWithText("Retry").performClick()
        compose.onNodeWithText("Loaded").assertExists()
    }
}

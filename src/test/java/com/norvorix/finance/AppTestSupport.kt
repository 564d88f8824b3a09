/*
 * Base for tests that host single screens of the real app inside a plain FragmentActivity on the
 * demo backend, instead of launching MainActivity. Subclasses call signInDemo, then show or route
 * to compose a screen under CateyeTheme with a snackbar host, and poll with waitFor or waitUntil.
 * The shared nav and snackbar fields let them check navigation and messages. online gives
 * Robolectric's active network the internet capability, for screens that check connectivity.
 */
package com.norvorix.finance

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHost
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.norvorix.core.HostActivityDeclared
import com.norvorix.core.WorkManagerReady
import com.norvorix.core.ui.common.LocalSnackbar
import com.norvorix.core.ui.theme.CateyeTheme
import com.norvorix.feature.expenses.ui.expenseGraph
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Screens of the real app (CateyeApp from the manifest) on the demo backend, hosted one at a time. */
abstract class AppTest {
    protected val compose = createAndroidComposeRule<FragmentActivity>()
    /**
     * The outer rules are applied in order before the compose rule launches its activity, and are
     * torn down after it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(HostActivityDeclared()).around(WorkManagerReady()).around(compose)
    /**
     * Taken from ApplicationProvider, so it works before any activity exists.
     */
    protected val app: CateyeApp get() = ApplicationProvider.getApplicationContext()
    protected val demo get() = app.container.session.backend()
    protected val expenses get() = app.container.expenses
    /**
     * Set from inside route's composition; reading it before route has composed throws.
     */
    protected lateinit var nav: NavHostController
    protected val snackbar = SnackbarHostState()

    /**
     * JUnit makes a new instance for each test method, so this clearing runs before every test.
     */
    init { // FileProvider keeps an earlier test's cache root in a static map
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    protected fun signInDemo() {
        app.container.settings.demoMode = true
        runBlocking { app.container.session.signIn("asha@example.com", "x") }
        app.container.session.biometricOfferAnswered()
    }

    /** Hosts [content] with the snackbar the screens post to. */
    protected fun show(content: @Composable () -> Unit) = compose.setContent {
        CateyeTheme {
            CompositionLocalProvider(LocalSnackbar provides snackbar) {
                // The snackbar host is drawn over the content at the bottom, so messages the
                // screen posts reach the semantics tree that waitFor searches.
                Box(Modifier.fillMaxSize()) { content(); SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter)) }
            }
        }
    }

    /** Hosts the expense routes from [start]; a "back" route marks where popping lands. */
    protected fun route(start: String) = show {
        val n = rememberNavController()
        // Keyed on the controller, so the field is set once per controller rather than on every
        // recomposition.
        remember(n) { nav = n }
        // The start destination "back" is an empty screen, so popping the first expense screen
        // lands there instead of leaving the host empty.
        NavHost(n, "back") {
            composable("back") {}
            expenseGraph(n)
        }
        // Runs once per controller, after NavHost has set up the graph in this composition.
        remember(n) { n.navigate(start) }
    }

    /**
     * Unlike the helper in AppFlowTest this matches substrings, so a fragment such as "(6.5
     * available)" finds a longer label.
     */
    protected fun waitFor(text: String, ms: Long = 10_000) =
        compose.waitUntil(ms) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Runs the suspend check with runBlocking on each poll, so a check may call the backend
     * directly; each call blocks polling until it returns.
     */
    protected fun waitUntil(ms: Long = 10_000, check: suspend () -> Boolean) = compose.waitUntil(ms) { runBlocking { check() } }
}

/** Robolectric's network has no capabilities until a test gives it some. */
fun online(app: Context) {
    // The !! fails at once if Robolectric gives no ConnectivityManager.
    val cm = app.getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    // Attaches the capabilities to whichever network is active, so a check of the active network
    // sees internet.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/*
 * Builds the staff app's navigation shell: one Scaffold whose top bar, bottom bar and NavHost all
 * change with the current route. The route comes from the back stack and is checked against TABS.
 * Tab screens get the identity header and the bottom bar; every other screen gets a back arrow and
 * a title from titleFor. One profile load feeds the header, the home screen and the profile
 * screen. A pending notification target is turned into a route by routeForPush and opened once the
 * graph exists. openPayslip builds the payslip route that the NavHost declares.
 */
package com.norvorix.finance.ui

import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.outlined.Assignment
import androidx.compose.material.icons.outlined.BeachAccess
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.norvorix.core.push.PushTarget
import com.norvorix.core.ui.common.LocalSnackbar
import com.norvorix.core.ui.common.rememberLoad
import com.norvorix.feature.expenses.ui.XRoutes
import com.norvorix.feature.expenses.ui.expenseGraph
import com.norvorix.feature.expenses.ui.expenseRouteForPush
import com.norvorix.feature.expenses.ui.expenseTitle
import com.norvorix.finance.ui.attendance.AttendanceScreen
import com.norvorix.finance.ui.checkin.CheckInScreen
import com.norvorix.finance.ui.common.container
import com.norvorix.finance.ui.home.HomeScreen
import com.norvorix.finance.ui.leave.LeaveScreen
import com.norvorix.finance.ui.pay.PayslipScreen
import com.norvorix.finance.ui.requests.RequestsScreen
import com.norvorix.finance.ui.settings.AppSettingsScreen
import com.norvorix.finance.ui.pay.PayScreen
import com.norvorix.finance.ui.profile.ProfileScreen
import kotlinx.coroutines.flow.first

/** A bottom-bar destination. */
private data class Tab(val route: String, val label: String, val icon: ImageVector)

/**
 * The list order is the bottom-bar order. A route counts as a tab only by exact string match
 * against these entries, so any destination not listed here shows the back arrow and no bottom
 * bar.
 */
private val TABS = listOf(
    Tab("home", "Home", Icons.Outlined.Home),
    Tab("attendance", "Attendance", Icons.Outlined.CalendarMonth),
    Tab("leave", "Leave", Icons.Outlined.BeachAccess),
    Tab(XRoutes.HOME, "Expenses", Icons.Outlined.ReceiptLong),
    Tab("pay", "Pay", Icons.Outlined.Payments),
)

/** Map a pushed notification's deep-link target onto the route graph; null = just open the app. */
fun routeForPush(target: PushTarget?): String? = when (target?.type) {
    "check_in" -> "home"
    "payslip_ready" -> "pay"
    "punch_reviewed" -> "attendance"
    "request_reviewed" -> "requests"
    /**
     * target?.type is null both for a null target and for a target without a type. Either way the
     * app just opens. Types this table does not list go to the expense feature's own mapping.
     */
    null -> null
    else -> expenseRouteForPush(target)
}

/**
 * The staff app's navigation shell — a Scaffold with a top bar, bottom nav and a NavHost.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScaffold(pendingTarget: PushTarget?, onTargetConsumed: () -> Unit) {
    // Nothing above this shell holds the controller, so back-stack state lives only while
    // MainScaffold stays in composition.
    val nav = rememberNavController()
    val backStack by nav.currentBackStackEntryAsState()
    // This is the destination's route pattern, not the filled-in path. A payslip screen reads
    // "payslip/{runId}?label={label}&month={month}", which is why titleFor uses startsWith. The
    // value is null until the NavHost has set its graph.
    val route = backStack?.destination?.route
    val c = container()

    // Header identity for the top bar (name and "code · company" subtitle).
    val meLoad = rememberLoad("me") { session.api { me() } }
    val me = meLoad.data
    // This picks the company whose id equals the profile's current companyId. If none matches, the
    // subtitle keeps only the employee code.
    val headerCompany = me?.companies?.firstOrNull { it.companyId == me?.companyId }?.companyName
    // The name falls back from the loaded profile to the stored settings user name, then to a
    // fixed app label.
    val displayName = me?.employee?.name ?: c.settings.userName ?: "Acme Ledger"
    // listOfNotNull drops a missing code or company, so code "E12" with company "North" gives "E12
    // · North". With both missing the result is an empty string rather than null, and the second
    // header line is still drawn.
    val headerSubtitle = me?.let { listOfNotNull(it.employee.code, headerCompany).joinToString(" · ") }
    // Retry loading the profile on each route change while it is still missing.
    LaunchedEffect(route) { if (meLoad.data == null && !meLoad.loading) meLoad.reload() }

    // Deep-link a tapped notification once the shell is up and the NavHost has set its graph.
    LaunchedEffect(pendingTarget) {
        // The effect is keyed on the target, so each new target runs it again. For example,
        // "payslip_ready" maps to "pay".
        val dest = routeForPush(pendingTarget)
        // This waits for the first back-stack entry, so nav.graph is set before
        // findStartDestination reads it.
        if (dest != null) nav.currentBackStackEntryFlow.first()
        // The stack is cut back to the start destination without saving state, leaving home then
        // the target. launchSingleTop avoids a second copy when the target is already on top.
        if (dest != null) nav.navigate(dest) {
            popUpTo(nav.graph.findStartDestination().id) { saveState = false }
            launchSingleTop = true
        }
        // Every non-null target is reported as consumed, even one that maps to no route, so the
        // caller can clear it and the same target is not routed again.
        if (pendingTarget != null) onTargetConsumed()
    }

    // This single flag decides the header style, the navigation icon, the top-bar actions and
    // whether the bottom bar exists.
    val isTab = TABS.any { it.route == route }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    if (isTab) {
                        // On tab screens the title shows the name and the optional subtitle, each
                        // cut to one line with an ellipsis.
                        Column {
                            Text(
                                displayName,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            headerSubtitle?.let {
                                Text(
                                    it,
                                    style = MaterialTheme.typography.bodySmall,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    } else {
                        val entry = backStack
                        // Only the payslip route declares a "label" argument. On other screens
                        // this reads null, and titleFor ignores it for them.
                        Text(titleFor(route, entry?.arguments?.getString("label")))
                    }
                },
                navigationIcon = {
                    if (!isTab) {
                        // The back arrow appears only off-tab, so there is always an entry below
                        // to return to.
                        IconButton(onClick = { nav.popBackStack() }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                        }
                    }
                },
                actions = {
                    // Root-level destinations live in the top bar (not the bottom nav).
                    if (isTab) {
                        // These plain navigate calls push above the current tab, and the back
                        // arrow returns to that tab.
                        IconButton(onClick = { nav.navigate("profile") }) {
                            Icon(Icons.Filled.AccountCircle, "Profile")
                        }
                        IconButton(onClick = { nav.navigate("requests") }) {
                            Icon(Icons.Outlined.Assignment, "My requests")
                        }
                        IconButton(onClick = { nav.navigate("settings") }) {
                            Icon(Icons.Outlined.Settings, "Settings")
                        }
                    }
                },
            )
        },
        bottomBar = {
            if (isTab) NavigationBar {
                // A tab is shown as selected when the current route pattern equals its route.
                TABS.forEach { tab ->
                    NavigationBarItem(
                        selected = route == tab.route,
                        onClick = {
                            nav.navigate(tab.route) {
                                // Unlike the notification path, switching tabs saves the stack
                                // being left and restores the one being entered. Each tab
                                // therefore keeps its own history, and launchSingleTop stops the
                                // tab duplicating itself when tapped again.
                                popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                        icon = { Icon(tab.icon, contentDescription = null) },
                        label = { Text(tab.label) },
                    )
                }
            }
        },
        snackbarHost = { SnackbarHost(LocalSnackbar.current) },
    ) { pad ->
        NavHost(nav, startDestination = "home", modifier = Modifier.padding(pad)) {
            // Home and profile get the shell's loaded profile, which may still be null while
            // loading.
            composable("home") { HomeScreen(nav, meLoad.data) }
            composable("attendance") { AttendanceScreen() }
            composable("leave") { LeaveScreen() }
            composable("pay") { PayScreen(nav) }
            // Profile's refresh callback reloads the shared load, so the header updates along with
            // the profile screen.
            composable("profile") { ProfileScreen(nav, meLoad.data) { meLoad.reload() } }
            composable("requests") { RequestsScreen() }
            composable("settings") { AppSettingsScreen() }
            // The expense flow is mounted from its own feature module.
            expenseGraph(nav)
            // Check-in / out, configured by the route arguments.
            composable("checkin/{kind}/{mode}/{selfie}/{location}", arguments = listOf(
                navArgument("kind") { type = NavType.StringType },
                navArgument("mode") { type = NavType.StringType },
                navArgument("selfie") { type = NavType.BoolType },
                navArgument("location") { type = NavType.BoolType },
            )) { e ->
                val a = e.arguments!!
                // All four arguments are required path segments, and BoolType parses the last two.
                // "checkin/a/b/true/false" gives needSelfie true and needLocation false. The
                // callback pops back once the screen finishes.
                CheckInScreen(
                    kind = a.getString("kind")!!, mode = a.getString("mode")!!,
                    needSelfie = a.getBoolean("selfie"), needLocation = a.getBoolean("location"),
                ) { nav.popBackStack() }
            }
            // Payslip viewer for a payroll run.
            composable(
                "payslip/{runId}?label={label}&month={month}",
                arguments = listOf(
                    navArgument("runId") { type = NavType.StringType },
                    navArgument("label") { type = NavType.StringType; defaultValue = "Payslip" },
                    navArgument("month") { type = NavType.StringType; defaultValue = "" },
                ),
            ) { e ->
                val a = requireNotNull(e.arguments)
                // label and month have defaults, so their non-null assertions hold when the query
                // is left out. runId is a required path segment.
                PayslipScreen(runId = a.getString("runId")!!, label = a.getString("label")!!, month = a.getString("month")!!)
            }
        }
    }
}

/** Header title for the non-tab screens. */
private fun titleFor(route: String?, label: String?): String = when {
    // The checks run against route patterns, in order. Routes not listed here are offered to the
    // expense feature before the app-label fallback is used.
    route == null -> ""
    route.startsWith("checkin") -> "Check in / out"
    // A payslip with label "Bonus" gives "Payslip · Bonus". With the default label it reads
    // "Payslip · Payslip".
    route.startsWith("payslip") -> "Payslip · ${label ?: ""}"
    route == "requests" -> "My requests"
    route == "settings" -> "Settings"
    route == "profile" -> "Profile"
    else -> expenseTitle(route) ?: "Acme Ledger"
}

/**
 * Uri.encode escapes label and month, so a value such as "A&B" stays one query value. runId goes
 * into the path as is, so it must hold no '/' or '?' to match the declared pattern.
 */
fun NavHostController.openPayslip(runId: String, label: String, month: String) =
    navigate("payslip/$runId?label=${Uri.encode(label)}&month=${Uri.encode(month)}")

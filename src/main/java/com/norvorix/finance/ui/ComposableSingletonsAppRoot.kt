package com.norvorix.finance.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.norvorix.finance.ui.attendance.AttendanceScreen
import com.norvorix.finance.ui.leave.LeaveScreen
import com.norvorix.finance.ui.pay.PayslipScreen
import com.norvorix.finance.ui.requests.RequestsScreen
import com.norvorix.finance.ui.settings.AppSettingsScreen

/**
 * Shared composable lambdas for the app root's toolbar icons and navigation destinations.
 */
@Suppress("ktlint:standard:function-naming")
internal object `ComposableSingletons$AppRootKt` {
    /**
     * The content descriptions are what screen readers announce for these icon buttons.
     */
    internal val `lambda$889666340`: @Composable () -> Unit = @Composable {
        Icon(
            Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = "Back",
        )
    }

    internal val `lambda$_505683781`: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Outlined.AccountCircle,
            contentDescription = "Profile",
        )
    }

    internal val `lambda$_808011868`: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Outlined.Inbox,
            contentDescription = "My requests",
        )
    }

    internal val `lambda$1302679491`: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Outlined.Settings,
            contentDescription = "Settings",
        )
    }

    /**
     * These destinations ignore both the animation scope and the back stack entry, because their
     * screens take no arguments.
     */
    internal val `lambda$_330422766`: @Composable (
        AnimatedContentScope,
        NavBackStackEntry,
    ) -> Unit = @Composable { _, _ ->
        AttendanceScreen()
    }

    internal val `lambda$1179599059`: @Composable (
        AnimatedContentScope,
        NavBackStackEntry,
    ) -> Unit = @Composable { _, _ ->
        LeaveScreen()
    }

    internal val `lambda$1414697238`: @Composable (
        AnimatedContentScope,
        NavBackStackEntry,
    ) -> Unit = @Composable { _, _ ->
        RequestsScreen()
    }

    internal val `lambda$_1370248233`: @Composable (
        AnimatedContentScope,
        NavBackStackEntry,
    ) -> Unit = @Composable { _, _ ->
        AppSettingsScreen()
    }

    /**
     * The route must carry runId, label and month strings. A missing arguments bundle throws
     * IllegalArgumentException, and a missing key throws NullPointerException.
     */
    internal val `lambda$1649795417`: @Composable (
        AnimatedContentScope,
        NavBackStackEntry,
    ) -> Unit = @Composable { _, backStackEntry ->
        PayslipScreen(
            runId = requireNotNull(backStackEntry.arguments).getString("runId")!!,
            label = requireNotNull(backStackEntry.arguments).getString("label")!!,
            month = requireNotNull(backStackEntry.arguments).getString("month")!!,
        )
    }
}

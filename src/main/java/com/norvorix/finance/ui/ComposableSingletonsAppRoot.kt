/*
 * Stores each composable lambda for the app root once as a field, so the same instance is passed
 * on every use. The first four draw icons with spoken content descriptions. The other five are
 * navigation destination bodies, typed to take an AnimatedContentScope and a NavBackStackEntry,
 * and each shows one screen. Only the payslip body reads anything from its back-stack entry.
 */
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
 * Silences the function-naming lint rule for this object's backquoted name with its dollar sign.
 */
@Suppress("ktlint:standard:function-naming")
internal object `ComposableSingletons$AppRootKt` {
    /**
     * The auto-mirrored arrow points the other way in right-to-left layouts.
     */
    internal val backIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = "Back",
        )
    }

    internal val profileIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Outlined.AccountCircle,
            contentDescription = "Profile",
        )
    }

    internal val requestsIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Outlined.Inbox,
            contentDescription = "My requests",
        )
    }

    internal val settingsIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Outlined.Settings,
            contentDescription = "Settings",
        )
    }

    /**
     * Ignores both the scope and the entry; the leave, requests and settings bodies have the same
     * shape.
     */
    internal val attendanceDestination: @Composable (
        AnimatedContentScope,
        NavBackStackEntry,
    ) -> Unit = @Composable { _, _ ->
        AttendanceScreen()
    }

    internal val leaveDestination: @Composable (
        AnimatedContentScope,
        NavBackStackEntry,
    ) -> Unit = @Composable { _, _ ->
        LeaveScreen()
    }

    internal val requestsDestination: @Composable (
        AnimatedContentScope,
        NavBackStackEntry,
    ) -> Unit = @Composable { _, _ ->
        RequestsScreen()
    }

    internal val settingsDestination: @Composable (
        AnimatedContentScope,
        NavBackStackEntry,
    ) -> Unit = @Composable { _, _ ->
        AppSettingsScreen()
    }

    /**
     * Reads runId, label and month as strings from the entry's arguments. requireNotNull throws if
     * the entry has no arguments bundle, and !! throws if any key is absent, so the route must
     * always supply all three.
     */
    internal val payslipDestination: @Composable (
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

package com.norvorix.core

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import androidx.fragment.app.FragmentActivity
import com.norvorix.core.data.SessionGate
import com.norvorix.feature.expenses.ExpenseHost
import com.norvorix.feature.expenses.ExpenseModule
import com.norvorix.finance.R
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** An identity for tests that build the core pieces by hand. */
fun testIdentity(version: String = "1.0.0", push: Boolean = false) = AppIdentity(
    appKey = "employee", displayName = "Acme Ledger", versionName = version, versionCode = 1,
    defaultServerUrl = "http://localhost/", pushConfigured = push, logo = R.drawable.ic_logo, notificationIcon = R.drawable.ic_notification,
    launchActivity = Activity::class.java, signInSubtitle = "", signInHelp = "",
    updatesChannelName = "Updates", updatesChannelDescription = "",
)

/** An application that hosts a plain core container and expense module, for tests of those parts alone. */
class TestCoreApp : Application(), CoreHost, ExpenseHost {
    override val core by lazy { CoreContainer(this, testIdentity(), SessionGate.EMPLOYEE_PORTAL) }
    override val expenses by lazy { ExpenseModule(core) }
}

/** Declares the host activity that screen tests start (library manifests are not merged here). */
class HostActivityDeclared : ExternalResource() {
    override fun before() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, FragmentActivity::class.java))
    }
}

/** A synchronous WorkManager for the test's app (library manifests, which start it, are not merged here). */
class WorkManagerReady : ExternalResource() {
    override fun before() {
        androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(
            org.robolectric.RuntimeEnvironment.getApplication(),
            androidx.work.Configuration.Builder().setExecutor(androidx.work.testing.SynchronousExecutor()).build(),
        )
    }
}

package com.norvorix.core

import android.app.Activity

/** An identity for tests that build the core pieces by hand. */
fun testIdentity(version: String = "1.0.0", push: Boolean = false) = AppIdentity(
    appKey = "employee", displayName = "Acme Ledger", versionName = version, versionCode = 1,
    defaultServerUrl = "http://localhost/", pushConfigured = push, logo = 0, notificationIcon = 0,
    launchActivity = Activity::class.java, signInSubtitle = "", signInHelp = "",
    updatesChannelName = "Updates", updatesChannelDescription = "",
)

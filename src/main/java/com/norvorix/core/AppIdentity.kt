package com.norvorix.core

import android.app.Activity
import androidx.annotation.DrawableRes

/**
 * Everything that distinguishes one CAT EYE app from another, passed to the shared core.
 */
data class AppIdentity(
    /** Server-side app key. */
    val appKey: String,
    /** Product name shown to the user. */
    val displayName: String,
    val versionName: String,
    val versionCode: Int,
    /** Default server address handed to Settings. */
    val defaultServerUrl: String,
    /** Whether this build has push messaging configured. */
    val pushConfigured: Boolean,
    @DrawableRes val logo: Int,
    @DrawableRes val notificationIcon: Int,
    /** The app's own launch activity. */
    val launchActivity: Class<out Activity>,
    /** Sign-in screen text that differs per product. */
    val signInSubtitle: String,
    val signInHelp: String,
    val updatesChannelName: String,
    val updatesChannelDescription: String
) {
    /** `User-Agent` string naming the app and its version. */
    val userAgent: String get() = "CATEYE-" + displayName.substringAfter("CATEYE ").replace(' ', '-') + "-Android/" + versionName
}

package com.norvorix.core.data.local

import android.content.Context
import androidx.core.content.edit
import com.norvorix.core.data.remote.AppConfig
import com.norvorix.core.data.remote.Home
import com.norvorix.core.data.remote.MobileSession
import com.norvorix.core.data.remote.appJson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Persists the small bits of config that aren't user-data: the server URL the app talks to, a demo
 * toggle, and the company currently "logged in". Backed by SharedPreferences; exposes a
 * [changes] StateFlow that ticks whenever most of these change.
 */
class Settings(context: Context, private val defaultServerUrl: String) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val _changes = MutableStateFlow(0)
    val changes: StateFlow<Int> = _changes
    /**
     * StateFlow skips values equal to the current one, so a rising counter is what makes every
     * write emit. Collectors should treat the number only as a change signal.
     */
    private fun bump() { _changes.value = _changes.value + 1 }

    var serverUrl: String
        get() = prefs.getString("serverUrl", null)?.takeIf { it.isNotBlank() } ?: defaultServerUrl
        set(v) { prefs.edit { putString("serverUrl", v.trim().trimEnd('/').ifBlank { null }.takeIf { it != defaultServerUrl }) }; bump() }

    var demoMode: Boolean
        get() = prefs.getBoolean("demoMode", false)
        set(v) { prefs.edit { putBoolean("demoMode", v) }; bump() }

    /** Local gate for the developer tools. */
    var developerUnlocked: Boolean
        get() = prefs.getBoolean("developerUnlocked", false)
        set(v) { prefs.edit { putBoolean("developerUnlocked", v) }; bump() }

    /** The signed-in company (null = signed out). */
    var companyId: String?
        get() = prefs.getString("companyId", null)
        set(v) { prefs.edit { putString("companyId", v) }; bump() }

    /** Whether biometric unlock is enabled. */
    var biometricEnabled: Boolean
        get() = prefs.getBoolean("biometricEnabled", false)
        set(v) { prefs.edit { putBoolean("biometricEnabled", v) }; bump() }

    /** Whether biometric setup has already been offered. */
    var biometricOffered: Boolean
        get() = prefs.getBoolean("biometricOffered", false)
        set(v) { prefs.edit { putBoolean("biometricOffered", v) }; bump() }

    /**
     * Defaults to true until written.
     */
    var remindersEnabled: Boolean
        get() = prefs.getBoolean("remindersEnabled", true)
        set(v) { prefs.edit { putBoolean("remindersEnabled", v) }; bump() }

    /**
     * Defaults to true until written.
     */
    var pushEnabled: Boolean
        get() = prefs.getBoolean("pushEnabled", true)
        set(v) { prefs.edit { putBoolean("pushEnabled", v) }; bump() }

    /**
     * This setter does not bump, so collectors of changes are not notified.
     */
    var pushToken: String?
        get() = prefs.getString("pushToken", null)
        set(v) { prefs.edit { putString("pushToken", v) } }

    var userEmail: String?
        get() = prefs.getString("userEmail", null)
        set(v) { prefs.edit { putString("userEmail", v) }; bump() }

    var userName: String?
        get() = prefs.getString("userName", null)
        set(v) { prefs.edit { putString("userName", v) }; bump() }

    /** Cached company config; null if missing or unreadable. */
    var config: AppConfig?
        get() = prefs.getString("config", null)?.let { runCatching { appJson.decodeFromString(AppConfig.serializer(), it) }.getOrNull() }
        set(v) { prefs.edit { putString("config", v?.let { appJson.encodeToString(AppConfig.serializer(), it) }) }; bump() }

    /** The stored mobile session; null if missing or unreadable. */
    var mobileSession: MobileSession?
        get() = prefs.getString("mobileSession", null)?.let { runCatching { appJson.decodeFromString(MobileSession.serializer(), it) }.getOrNull() }
        set(v) { prefs.edit { putString("mobileSession", v?.let { appJson.encodeToString(MobileSession.serializer(), it) }) }; bump() }

    /**
     * This setter does not bump either. clearAccount removes this key together with
     * registeredPushRoute.
     */
    var registeredPushToken: String?
        get() = prefs.getString("registeredPushToken", null)
        set(v) { prefs.edit { putString("registeredPushToken", v) } }

    var registeredPushRoute: String?
        get() = prefs.getString("registeredPushRoute", null)
        set(v) { prefs.edit { putString("registeredPushRoute", v) } }

    /** Last cached Home payload; null if missing or unreadable. */
    var lastHome: Home?
        get() = prefs.getString("lastHome", null)?.let { runCatching { appJson.decodeFromString(Home.serializer(), it) }.getOrNull() }
        set(v) { prefs.edit { putString("lastHome", v?.let { appJson.encodeToString(Home.serializer(), it) }) } }

    /** On logout: drop the signed session + tenant-specific saved state, keep global prefs
     *  (demo mode, reminders). */
    fun clearAccount() {
        // A single edit block writes all removals together, followed by one bump. serverUrl,
        // userEmail, pushToken, demoMode, developerUnlocked, remindersEnabled and pushEnabled are
        // kept.
        prefs.edit {
            remove("companyId"); remove("biometricEnabled"); remove("biometricOffered")
            remove("userName"); remove("config")
            remove("registeredPushToken"); remove("registeredPushRoute")
            remove("lastHome"); remove("mobileSession")
        }
        bump()
    }
}

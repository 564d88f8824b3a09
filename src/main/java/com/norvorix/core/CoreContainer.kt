package com.norvorix.core

import android.content.Context
import android.os.Build
import androidx.biometric.BiometricManager
import com.norvorix.core.data.Session
import com.norvorix.core.data.SessionGate
import com.norvorix.core.data.local.Settings
import com.norvorix.core.data.local.TokenStore
import com.norvorix.core.data.remote.MobileSession
import com.norvorix.core.device.LocationClient
import com.norvorix.core.push.PushRegistrar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The common plumbing every APK needs: persisted settings, the token store, the device's location,
 * the session, and push registration. Subclasses can override the session hooks.
 */
open class CoreContainer(
    context: Context,
    val identity: AppIdentity,
    gate: SessionGate
) {
    /**
     * Keeps the application context so the container never holds on to an Activity for its
     * lifetime.
     */
    val app: Context = context.applicationContext
    /**
     * SupervisorJob stops one failed child from cancelling the other coroutines in this scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Device name sent to the server, at most 100 characters. */
    val deviceName: String = run {
        val manufacturer = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        // distinct() drops the model when it equals the manufacturer, so the name is not doubled.
        listOf(manufacturer, Build.MODEL).distinct().joinToString(" ").take(100)
    }

    val settings = Settings(app, identity.defaultServerUrl)
    val tokens = TokenStore(app)
    val location = LocationClient(app, identity.displayName)
    val session = Session(
        settings,
        tokens,
        identity,
        deviceName,
        gate,
        { biometricAvailable() },
        { onSessionReady() },
        { pushToken -> onSignedOut(pushToken) },
        { clearAccountData() },
        { session -> mobileSessionFallback(session) }
    )
    /**
     * The session hooks use push, which is assigned after session, so they must not run while
     * Session is being constructed.
     */
    val push = PushRegistrar(app, settings, { session }, scope, deviceName, identity)

    /**
     * Session hooks for subclasses. By default a ready session registers for push, sign-out unregisters
     * the push token, and there is no account data to clear and no mobile-session fallback.
     */
    protected open fun onSessionReady() {
        // runCatching keeps a failed registration from reaching the uncaught-exception handler.
        scope.launch { runCatching { push.register() } }
    }
    protected open suspend fun onSignedOut(pushToken: String?) { push.unregister(pushToken) }
    protected open suspend fun clearAccountData() = Unit
    protected open suspend fun mobileSessionFallback(session: Session): MobileSession? = null

    /** Whether strong biometric authentication is available on this device. */
    fun biometricAvailable(): Boolean =
        BiometricManager.from(app).canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG
        ) == BiometricManager.BIOMETRIC_SUCCESS

    /** Warnings about data not yet sent; none by default. */
    open fun unsentWarnings(): List<String> = emptyList()
}

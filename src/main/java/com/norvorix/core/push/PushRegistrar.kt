package com.norvorix.core.push

import android.content.Context
import com.norvorix.core.AppIdentity
import com.norvorix.core.data.Session
import com.norvorix.core.data.local.Settings
import com.norvorix.core.data.remote.ApiException
import com.norvorix.core.data.remote.DeviceRequest
import com.norvorix.core.data.remote.MobileDeviceRequest
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Registers this device for push notifications. Stays dormant unless the build has a
 * Firebase project and the server allows Android push. If the mobile device endpoint
 * answers 404, it falls back to the portal device endpoint.
 */
class PushRegistrar(
    private val context: Context,
    private val settings: Settings,
    private val session: () -> Session,
    private val scope: CoroutineScope,
    private val deviceName: String,
    private val identity: AppIdentity,
) {
    /** This build has a live Firebase project (dormant-safe). */
    val buildSupportsPush: Boolean
        get() {
            if (!identity.pushConfigured) return false
            return try {
                FirebaseApp.getApps(context).isNotEmpty()
            } catch (_: Throwable) {
                false
            }
        }

    /** Allowed unless the mobile session or the app config turns Android push off. */
    val serverAllowsPush: Boolean
        get() {
            // The mobile session's push settings win whenever present. A missing android flag
            // counts as allowed.
            val push = settings.mobileSession?.push ?: settings.config?.push
            return push?.android ?: true
        }

    /** Re-register if push is on. Safe to call whenever a token or session may have appeared. */
    fun registerSoon() {
        // Any failure, including a non-404 ApiException, is dropped here.
        scope.launch { runCatching { register() } }
    }

    suspend fun register() {
        if (!buildSupportsPush || !settings.pushEnabled || settings.demoMode || !serverAllowsPush) return
        val session = session()
        session.token ?: return // needs a session to attach the record to

        val token = fetchToken() ?: return
        // Saved before the duplicate check, so the latest token is kept even when registration is
        // skipped or fails.
        settings.pushToken = token
        if (settings.registeredPushToken == token) return // already registered with this token

        try {
            session.api {
                registerMobileDevice(
                    MobileDeviceRequest(
                        pushToken = token,
                        deviceName = deviceName,
                        appVersion = identity.versionName,
                        app = identity.appKey,
                    )
                )
            }
            settings.registeredPushRoute = "mobile"
        } catch (error: ApiException) {
            // Only 404 falls back to the portal endpoint. Any other status propagates without
            // touching the stored route or token.
            if (error.status != 404) throw error
            session.api {
                registerDevice(
                    DeviceRequest(
                        pushToken = token,
                        deviceName = deviceName,
                        appVersion = identity.versionName,
                    )
                )
            }
            settings.registeredPushRoute = "portal"
        }
        // Set only after one route succeeds. A thrown error leaves the old value, so the next call
        // retries.
        settings.registeredPushToken = token
    }

    /** Removes the registered record, if any. */
    suspend fun unregister(pushToken: String? = settings.registeredPushToken) {
        val token = pushToken ?: return
        // Server errors are swallowed so the local record is cleared either way.
        runCatching {
            // A null route goes to the mobile endpoint.
            if (settings.registeredPushRoute == "portal") {
                session().api { unregisterDevice(token) }
            } else {
                session().api { unregisterMobileDevice(token) }
            }
        }
        settings.registeredPushToken = null
        settings.registeredPushRoute = null
    }

    /**
     * A failed token task or an IllegalStateException from getInstance resumes with null, so
     * register returns quietly instead of throwing.
     */
    private suspend fun fetchToken(): String? =
        suspendCancellableCoroutine { cont ->
            try {
                FirebaseMessaging.getInstance().token
                    .addOnSuccessListener { cont.resume(it) }
                    .addOnFailureListener { cont.resume(null) }
            } catch (_: IllegalStateException) {
                cont.resume(null)
            }
        }
}

package com.norvorix.core.data

import com.norvorix.core.AppIdentity
import com.norvorix.core.Versions
import com.norvorix.core.data.local.Settings
import com.norvorix.core.data.local.TokenStore
import com.norvorix.core.data.remote.ApiException
import com.norvorix.core.data.remote.AppConfig
import com.norvorix.core.data.remote.ConfigCompany
import com.norvorix.core.data.remote.Http
import com.norvorix.core.data.remote.MobileSession
import com.norvorix.core.data.remote.RemoteBackend
import com.norvorix.core.data.remote.toApiException
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient

/**
 * Holds the signed-in state and builds the [Backend] for the current account or demo
 * mode. [gate] decides how the profile is loaded after sign-in.
 */
class Session(
    private val settings: Settings,
    private val tokens: TokenStore,
    private val identity: AppIdentity,
    private val deviceName: String,
    private val gate: SessionGate,
    private val biometricAvailable: () -> Boolean,
    /** Runs whenever the session becomes ready. */
    private val onReady: () -> Unit,
    /** Best-effort push unregister, awaited before sign-out revokes the token. */
    private val onSignedOut: suspend (registeredPushToken: String?) -> Unit,
    /** Deletes app-layer local data when the account changes or signs out. */
    private val clearAccountData: suspend () -> Unit,
    /** How to load the profile when the mobile session call answers 404; null means no fallback. */
    private val mobileSessionFallback: (suspend (Session) -> MobileSession?)? = null,
) {
    private val _state = MutableStateFlow<SessionState>(SessionState.Starting)
    val state: StateFlow<SessionState> = _state

    /** In-memory bearer token. */
    @Volatile
    var token: String? = null
        private set

    /** Lets the bearer come and go without rebuilding the base client/engine. */
    val http: OkHttpClient = Http.client({ token }, { settings.companyId }, identity.userAgent)

    /** The last built [RemoteBackend], keyed by server URL. */
    private var remote: Pair<String, RemoteBackend>? = null

    private val demo = DemoBackend()

    val isDemo: Boolean get() = settings.demoMode

    fun backend(): Backend = if (settings.demoMode) demo else {
        val url = settings.serverUrl
        // The backend is rebuilt only when the server URL changes; demo mode never touches the
        // cache.
        remote?.takeIf { it.first == url }?.second
            ?: RemoteBackend(url, http).also { remote = url to it }
    }

    /** A backend bound to a specific company. */
    fun backendFor(companyId: String): Backend {
        if (settings.demoMode) return demo
        // Built per call and not cached, because the client is bound to this company id.
        return RemoteBackend(settings.serverUrl, Http.forCompany(http, companyId))
    }

    /** Run a network call that needs the signed-in bearer. */
    suspend fun <T> api(block: suspend Backend.() -> T): T = guard { backend().block() }

    /**
     * Run server work; a 401 expires the session and a disabled portal signs out
     * locally. Failures are rethrown as [ApiException].
     */
    suspend fun <T> guard(block: suspend () -> T): T = try {
        block()
    } catch (c: CancellationException) {
        // Cancellation is rethrown untouched so a cancelled coroutine never expires the session or
        // turns into an ApiException.
        throw c
    } catch (t: Throwable) {
        val error = t.toApiException()
        when {
            error.isUnauthorized -> expire("Your session has ended. Please sign in again.")
            // A disabled portal signs out without a server call.
            error.isPortalDisabled -> signOut(error.message, remote = false)
        }
        throw error
    }

    /** Called once on launch: restore the token or pick the right lock/sign-in state. */
    suspend fun start() {
        when {
            // The biometric lock wins, and the plain token is not read on this path.
            settings.biometricEnabled && tokens.hasBiometricToken() ->
                _state.value = SessionState.Locked

            else -> {
                val saved = tokens.readPlain()
                if (saved != null) {
                    token = saved
                    // A restored session passes first = false, so the biometric offer is not shown
                    // again.
                    afterAuth(first = false)
                } else {
                    _state.value = SessionState.SignedOut()
                }
            }
        }
    }

    /**
     * Sign in with email + password. On success moves to the password change, the
     * company chooser or straight to [ready].
     */
    suspend fun signIn(email: String, password: String) {
        val res = backend().signIn(email.trim(), password, deviceName, identity.versionName)
        // A different account on the same device must not inherit the previous
        // account's tenant selection or its cached config.
        if (!settings.userEmail.equals(email.trim(), ignoreCase = true)) {
            runCatching { clearAccountData() }
            settings.companyId = null
            settings.config = null
            settings.mobileSession = null
        }
        token = res.token
        // Cleared before saving, so only the new plain token remains and the biometric copy is
        // gone.
        tokens.clear() // a fresh password sign-in makes any biometric token stale
        tokens.savePlain(res.token)
        settings.biometricEnabled = false
        // Falls back to the typed address when the server returns a blank email.
        settings.userEmail = res.user.email.ifBlank { email.trim() }
        settings.userName = res.user.name
        if (res.mustChangePassword) {
            _state.value = SessionState.MustChangePassword
        } else {
            afterAuth(first = true)
        }
    }

    /** Set a new password and carry on signed in. */
    suspend fun changePassword(current: String, new: String) {
        api { changePassword(current, new) }
        afterAuth(first = true)
    }

    /** After credentials succeed: show the chooser when there is a real choice, else ready. */
    suspend fun afterAuth(first: Boolean) {
        if (gate == SessionGate.MOBILE_SESSION) {
            afterMobileSession(first)
            return
        }
        // When the fetch fails but the bearer is still held, the cached config lets an offline
        // launch carry on.
        val config = loadConfig() ?: if (token != null) settings.config else null
        // Both null means a 401 (via guard) or a 403 (via signOut) already cleared the token and
        // set SignedOut; going on would overwrite that state.
        if (config == null && token == null) return // loadConfig already ended the session
        val min = config?.minAppVersion?.android
        if (Versions.isOutdated(identity.versionName, min)) {
            _state.value = SessionState.UpdateRequired(min!!)
            return
        }
        val companies = config?.companies.orEmpty()
        // The chooser appears only when there is more than one company and the stored id matches
        // none of them, so a valid earlier choice skips it.
        if (companies.size > 1 && companies.none { it.id == settings.companyId }) {
            _state.value = SessionState.ChooseCompany(companies)
            return
        }
        // With zero or one company no selection is needed, and a leftover id from an earlier
        // account is dropped.
        if (companies.size <= 1) settings.companyId = null
        ready(first)
    }

    /** Mobile-session variant of [afterAuth], built from the mobile profile. */
    private suspend fun afterMobileSession(firstSignIn: Boolean) {
        val session = loadMobileSession() ?: if (token != null) settings.mobileSession else null
        // Same rule as in afterAuth: a null token here means the session was already ended during
        // the fetch.
        if (session == null && token == null) return // the session already ended
        if (session?.user?.mustChangePassword == true) {
            _state.value = SessionState.MustChangePassword
            return
        }
        val companies = session?.companies.orEmpty()
        if (companies.size > 1 && companies.none { it.id == settings.companyId }) {
            _state.value = SessionState.ChooseCompany(companies.map {
                // The mobile profile carries no employee code, so it is left empty.
                ConfigCompany(id = it.id, name = it.name, employeeCode = "")
            })
            return
        }
        if (companies.size <= 1) settings.companyId = null
        ready(firstSignIn)
    }

    /**
     * Fetch and cache the mobile profile; on a 404 try [mobileSessionFallback].
     * Returns null when neither gives a profile.
     */
    suspend fun loadMobileSession(): MobileSession? =
        try {
            api { mobileSession() }.also { settings.mobileSession = it }
        } catch (t: ApiException) {
            val fallback = mobileSessionFallback
            // Only a 404 with a fallback is retried; any other failure gives null, and the caller
            // may use the cached profile.
            if (t.status != 404 || fallback == null) null
            else try {
                fallback(this).also { if (it != null) settings.mobileSession = it }
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                null
            }
        }

    private fun ready(firstSignIn: Boolean) {
        // The offer is made only on a first sign-in, when it was never asked, biometrics are not
        // already on, and the hardware is available.
        val offer = firstSignIn && !settings.biometricOffered &&
            !settings.biometricEnabled && biometricAvailable()
        _state.value = SessionState.Ready(offerBiometric = offer)
        onReady()
    }

    /**
     * Fetch and cache the app config. A 403 signs out with guidance; a 404 builds the
     * config from [Backend.me]. Other failures give null.
     */
    private suspend fun loadConfig(): AppConfig? = try {
        api { appConfig() }.also { settings.config = it }
    } catch (t: ApiException) {
        when (t.status) {
            403 -> {
                val guidance = if (t.isPortalDisabled)
                    t.message
                else
                    "This app is for employees. Use the Acme Books website " +
                        "(or the Acme Claims app) to sign in as staff."
                signOut(message = guidance, remote = true)
                null
            }
            404 -> {
                val me = try {
                    api { me() }
                } catch (e: ApiException) {
                    // A failed me() also gives null; a 401 there has already expired the session
                    // through guard.
                    return null
                }
                AppConfig(companies = me.companies.map {
                    ConfigCompany(id = it.companyId, name = it.companyName, employeeCode = it.employeeCode)
                }, policy = me.policy).also { settings.config = it }
            }
            else -> null
        }
    }

    /** Pick a company and go on to ready. */
    fun chooseCompany(id: String) {
        settings.companyId = id
        // The offer shows here only if it was never asked before.
        ready(firstSignIn = !settings.biometricOffered)
    }

    /** Switch companies inside a ready session. */
    fun switchCompany(id: String) {
        if (settings.companyId == id) return
        settings.companyId = id
        if (_state.value is SessionState.Ready) {
            // The state is replaced with a Ready built without arguments, and onReady runs again
            // for the new company.
            _state.value = SessionState.Ready()
            onReady()
        }
    }

    /** The signed-in user's companies, for the switcher. */
    fun companies(): List<ConfigCompany> = when (gate) {
        SessionGate.EMPLOYEE_PORTAL -> settings.config?.companies.orEmpty()
        SessionGate.MOBILE_SESSION -> settings.mobileSession?.companies.orEmpty().map {
            ConfigCompany(id = it.id, name = it.name, employeeCode = "")
        }
    }

    /** The after-sign-in offer was declined or consumed — remember that we asked. */
    fun biometricOfferAnswered() {
        settings.biometricOffered = true
        val current = _state.value
        if (current is SessionState.Ready && current.offerBiometric) {
            _state.value = SessionState.Ready(offerBiometric = false)
        }
    }

    /** Drop the in-memory bearer and lock. No-op without enabled, valid biometrics. */
    fun lock() {
        if (!settings.biometricEnabled || !tokens.hasBiometricToken()) return
        // Locking from SignedOut or Locked would only drop a token that is already gone.
        if (_state.value is SessionState.SignedOut || _state.value is SessionState.Locked) return
        token = null
        _state.value = SessionState.Locked
    }

    /** Cipher to present for a biometric unlock; disables the feature if the key is gone. */
    fun unlockCipher(): Cipher? = tokens.biometricDecryptCipher().also {
        // A null cipher means the key is gone; turning the flag off sends the next start() down
        // the plain-token path.
        if (it == null) settings.biometricEnabled = false
    }

    /** A successful unlock CryptoObject: read the protected token and resume. */
    suspend fun unlocked(cipher: Cipher) {
        val saved = tokens.readBiometric(cipher)
        if (saved == null) {
            // There is no bearer to revoke, so the sign-out stays local.
            signOut("Fingerprint unlock is no longer available. Sign in with your password.", remote = false)
            return
        }
        token = saved
        afterAuth(first = false)
    }

    /** Cipher to present for enabling (the token is stored only after a real scan). */
    fun enableCipher(): Cipher = tokens.biometricEncryptCipher()

    /** Store the current token behind the authenticated cipher; false when there is no token. */
    fun enableBiometric(cipher: Cipher): Boolean {
        val current = token ?: return false
        tokens.saveBiometric(cipher, current)
        settings.biometricEnabled = true
        settings.biometricOffered = true
        return true
    }

    /** Remove the biometric-protected copy. */
    fun disableBiometric() {
        // Keeps a plain copy so later launches restore the token without biometrics.
        token?.let(tokens::moveToPlain)
        settings.biometricEnabled = false
    }

    /** Lose the session without calling the server (e.g. 401). */
    private fun expire(reason: String) {
        token = null
        tokens.clear()
        settings.biometricEnabled = false
        _state.value = SessionState.SignedOut(reason)
    }

    /**
     * Sign out: when [remote] and signed in, unregister this device's push first and then
     * revoke the session server-side; afterwards wipe the token, account data and settings.
     */
    suspend fun signOut(message: String? = null, remote: Boolean = true) {
        val pushToken = settings.registeredPushToken
        if (remote && token != null) {
            // Push unregister runs first while the bearer is still valid; failures of either call
            // never block the local sign-out.
            runCatching { onSignedOut(pushToken) }
            runCatching { backend().signOut() }
        }
        token = null
        tokens.clear()
        // Account data goes before the settings are cleared.
        runCatching { clearAccountData() }
        settings.clearAccount()
        _state.value = SessionState.SignedOut(message)
    }

    /** "Sign in with password" on the fingerprint lock — switch methods, keep the stored token. */
    fun usePassword() {
        // Only the in-memory bearer is dropped; the stored tokens stay.
        token = null
        _state.value = SessionState.SignedOut()
    }
}

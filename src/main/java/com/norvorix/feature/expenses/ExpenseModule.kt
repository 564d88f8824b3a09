package com.norvorix.feature.expenses

import android.app.NotificationManager
import android.content.Context
import com.norvorix.core.CoreContainer
import com.norvorix.core.data.Session
import com.norvorix.core.data.remote.ApiException
import com.norvorix.core.data.remote.MobileSession
import com.norvorix.core.data.remote.PushAvailability
import com.norvorix.core.data.remote.SessionCompany
import com.norvorix.core.data.remote.SessionEmployee
import com.norvorix.core.push.Notifications
import com.norvorix.feature.expenses.data.ExpenseAccess
import com.norvorix.feature.expenses.data.ExpenseConfig
import com.norvorix.feature.expenses.data.ExpenseRepository
import com.norvorix.feature.expenses.data.ReceiptUpload
import com.norvorix.feature.expenses.local.DraftStore
import com.norvorix.feature.expenses.local.ExpenseOp
import com.norvorix.feature.expenses.local.ExpenseOpQueue
import com.norvorix.feature.expenses.local.ExpenseSender
import com.norvorix.feature.expenses.local.ReceiptSource
import com.norvorix.feature.expenses.receipts.ReceiptCompressor
import com.norvorix.feature.expenses.trips.TripStore
import com.norvorix.feature.expenses.work.ExpenseSyncWorker
import java.io.File
import java.security.NoSuchAlgorithmException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The Expenses feature: drafts, the offline op queue, GPS trips and the sender, built on
 * [CoreContainer].
 *
 * All state the module persists lives under its own root directory and is wiped by [clear].
 */
class ExpenseModule(
    val core: CoreContainer,
) {
    /**
     * Every file the module persists sits under this directory, which is what clear empties.
     */
    private val dir = File(core.app.filesDir, "expenses")

    val repo = ExpenseRepository(core)
    val drafts = DraftStore(dir)
    val queue = ExpenseOpQueue(File(dir, "queue.json"))
    val trips = TripStore(dir)

    val sender = ExpenseSender(
        queue = queue,
        receipts = object : ReceiptSource {
            // Null when the draft is gone or its file was deleted, so no upload is built for it.
            override fun upload(localId: String, entryId: String?): ReceiptUpload? {
                val r = drafts.get(localId) ?: return null
                if (!r.file.exists()) return null
                return ReceiptUpload(
                    fileName = r.fileName,
                    data = ReceiptCompressor.toDataUrl(r.file.readBytes(), r.mime),
                    entryId = entryId,
                )
            }

            @Throws(NoSuchAlgorithmException::class)
            override fun sha256(localId: String): String? = drafts.sha256(localId)

            // The draft and its file are dropped only once the sender reports the upload as done.
            override suspend fun uploaded(localId: String) { drafts.remove(localId) }
        },
        backendFor = { companyId -> repo.backendFor(companyId) },
    )

    private val _access = MutableStateFlow<ExpenseAccess?>(
        // Seeded from the persisted session; [refreshAccess] updates it.
        core.settings.mobileSession?.let { ExpenseAccess.from(it) },
    )

    /** Current expense access; null when none is known. */
    val access: StateFlow<ExpenseAccess?> = _access

    /**
     * Written from onReady, clear and config(), which can run on different threads. A null fetch
     * result is not cached, so config() retries it on the next call.
     */
    @Volatile
    var config: ExpenseConfig? = null

    /** The app reached the signed-in shell: drop the cached config, schedule uploads and re-resolve the session. */
    fun onReady() {
        // Forces the next config() call to fetch again.
        config = null
        ExpenseSyncWorker.schedule(core.app)
        core.scope.launch { refreshAccess() }
    }

    /** Re-resolve access from core's extended session, falling back to the persisted one. */
    suspend fun refreshAccess(): ExpenseAccess? {
        // A CancellationException is rethrown so a cancelled refresh stops instead of being
        // treated as a failed load. Any other failure, or a null result, falls back to the
        // persisted session.
        val session = try {
            core.session.loadMobileSession()
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            null
        } ?: core.settings.mobileSession
        val granted = session?.let { ExpenseAccess.from(it) }
        // A failed or empty refresh keeps the last known access; only a resolved grant replaces
        // it.
        if (granted != null) _access.value = granted
        return granted
    }

    /**
     * The company's shared expense configuration, fetched once and cached until [onReady]
     * or [clear] resets it.
     */
    suspend fun config(): ExpenseConfig? = config ?: repo.call { config() }.also { config = it }

    /**
     * Build a session from the expense endpoints: the caller's identity from auth/me, the
     * expense configuration when the caller may read it, and the workspace list from the
     * app config.
     *
     * A 403 or 404 on the configuration still yields a session without it; any other
     * [ApiException] is rethrown.
     */
    suspend fun fallbackSession(session: Session): MobileSession {
        // Identify the caller first.
        val me = session.api { authMe() }
        val cfg: ExpenseConfig? = try {
            repo.backend().config()
        } catch (t: ApiException) {
            // 403 and 404 mean no expense configuration is available; continue without one.
            if (t.status != 403 && t.status != 404) throw t
            null
        }

        // Workspace list is best effort: a failure here must never block sign-in.
        val portal = runCatching { session.api { appConfig() } }.getOrNull()
        // Companies come from the app config when it answered, else the configuration's own
        // company, else none.
        val companies = portal?.companies?.map { SessionCompany(id = it.id, name = it.name) }
            ?: cfg?.company?.let { listOf(SessionCompany(it.id, it.name)) }
            ?: emptyList()

        // A company already chosen in this session wins; otherwise the only workspace, if
        // there is exactly one.
        val companyId = core.settings.companyId ?: companies.singleOrNull()?.id

        // The employee is resolved only when the configuration names one.
        val employee = cfg?.me?.employeeId?.takeIf { it.isNotBlank() }?.let { id ->
            val emp = cfg.employees.firstOrNull { it.id == id }
            // When the configured employee is missing from the employee list, the code is empty
            // and the name falls back to the signed-in user's.
            SessionEmployee(
                employeeId = id,
                code = emp?.code.orEmpty(),
                name = emp?.name ?: me.user.name,
            )
        }

        // Without a configuration the edition defaults to "full" and the caller is not an
        // approver.
        return MobileSession(
            user = me.user,
            role = me.role,
            permissions = me.permissions,
            edition = cfg?.edition ?: "full",
            organisation = me.organisation,
            companies = companies,
            companyId = companyId,
            employee = employee,
            isApprover = cfg?.isApprover ?: false,
            push = portal?.push ?: PushAvailability(),
            synthetic = true,
        )
    }

    /** Capture paths enqueue through here so the worker is always scheduled. */
    suspend fun enqueue(vararg ops: ExpenseOp) {
        // Ops are persisted before the worker is scheduled, so a run it starts can see them.
        queue.enqueue(*ops)
        ExpenseSyncWorker.schedule(core.app)
    }

    /** Put a refused op back in the queue and try to send it again. */
    suspend fun retryOp(op: ExpenseOp) {
        queue.change(op.clientId) { it.copy(state = ExpenseOp.WAITING, lastError = null) }
        syncSoon()
    }

    /** Nudge the worker now. */
    fun syncSoon() = ExpenseSyncWorker.schedule(core.app)

    /** Wipe every persisted expense artifact. */
    suspend fun clear() {
        queue.clear()
        drafts.clear()
        trips.discard()
        // Cleared with the persisted data so no access lingers after a wipe.
        _access.value = null
        config = null
    }

    /** Human warnings about records that exist only on this phone. */
    fun unsentWarnings(): List<String> = buildList {
        // Read once so the count shown matches the count checked.
        val waiting = queue.waiting
        if (waiting > 0) add("$waiting expense change(s) made offline have not been sent yet.")
        if (drafts.inbox.isNotEmpty()) add("${drafts.inbox.size} captured receipt(s) are not attached to a report yet.")
        if (trips.value.value.exists) add("A GPS trip has not been uploaded yet.")
    }

    companion object {
        /** Notification channel for GPS trip recording. */
        const val CHANNEL_TRIPS = "trips"

        /** Creates the notification channel shown while a mileage trip is recorded. */
        fun createChannels(context: Context) {
            // Low importance shows the notification without sound.
            Notifications.createChannel(
                context, CHANNEL_TRIPS, "Mileage trips",
                "Shown while a GPS mileage trip is being recorded",
                NotificationManager.IMPORTANCE_LOW,
            )
        }
    }
}

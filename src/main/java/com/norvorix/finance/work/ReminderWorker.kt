package com.norvorix.finance.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Operation
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.norvorix.core.IST
import com.norvorix.core.data.SessionState
import com.norvorix.core.push.Notifications
import com.norvorix.finance.CateyeApp
import com.norvorix.finance.core.Reminders
import java.time.Duration
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit

/**
 * Posts a local notification at a shift boundary, then re-arms itself for
 * the next boundary ([Reminders]).
 */
class ReminderWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val container = (applicationContext as CateyeApp).container
        if (!container.settings.remindersEnabled) return Result.success()
        // No config = no shift boundaries to anchor to yet; don't re-arm.
        if (container.settings.config == null) return Result.success()

        val kind = inputData.getString(KEY_KIND)
        // A missing due time reads as 0, which is always before the cutoff. No reminder is posted,
        // but the chain still re-arms.
        val dueAtMs = inputData.getLong(KEY_DUE_AT, 0L)

        // Don't post a reminder that is more than 45 minutes late.
        val staleCutoff = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(45)
        // For a boundary due at 09:00, a run at 09:40 still posts and a run at 09:50 is skipped.
        if (kind != null && dueAtMs > staleCutoff) {
            // Any kind other than CHECK_IN is treated as check-out. Fixed ids 7001 and 7002 make
            // each new reminder replace the last one of its kind.
            if (kind == "CHECK_IN") {
                Notifications.post(
                    applicationContext, Notifications.CHANNEL_REMINDERS, 7001,
                    "Time to check in", "Your shift starts now. Open the app to check in.",
                    "check_in", null,
                )
            } else {
                Notifications.post(
                    applicationContext, Notifications.CHANNEL_REMINDERS, 7002,
                    "Time to check out", "Your shift ends now. Remember to check out.",
                    "check_in", null,
                )
            }
        }

        // Re-arm from one minute past now, so the boundary that just fired isn't picked again.
        val fromNow = ZonedDateTime.now(IST).plusMinutes(1)
        // This re-arms even when the reminder was skipped as stale, so a late run still keeps the
        // chain going.
        schedule(applicationContext, fromNow)
        return Result.success()
    }

    companion object {
        private const val NAME = "shift-reminder"
        private const val KEY_KIND = "kind"
        private const val KEY_DUE_AT = "dueAt"

        /**
         * Schedule (or reschedule) the next reminder, or cancel the chain if
         * reminders are off, there is no policy, the user is signed out, or
         * there is no next boundary.
         */
        fun schedule(context: Context, after: ZonedDateTime = ZonedDateTime.now(IST)) {
            val container = (context.applicationContext as CateyeApp).container
            val policy = container.settings.config?.policy
            val wm = WorkManager.getInstance(context)
            if (!container.settings.remindersEnabled || policy == null
                || container.session.state.value is SessionState.SignedOut
            ) {
                wm.cancelUniqueWork(NAME)
                return
            }
            val next = Reminders.next(after, policy.shiftStart, policy.shiftEnd, policy.weeklyOffs)
            if (next == null) {
                wm.cancelUniqueWork(NAME)
                return
            }
            // The delay is measured from the current time, not from after. A boundary already
            // passed gives 0 and the reminder runs at once.
            val delayMs = Duration.between(ZonedDateTime.now(IST), next.at).toMillis().coerceAtLeast(0)
            // The kind is stored as the enum name, and doWork compares it with "CHECK_IN".
            // Renaming that constant silently turns check-in reminders into check-out ones.
            val input = workDataOf(
                KEY_KIND to next.kind.name,
                KEY_DUE_AT to next.at.toInstant().toEpochMilli(),
            )
            val request = OneTimeWorkRequestBuilder<ReminderWorker>()
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .setInputData(input)
                .build()
            wm.enqueueUniqueWork(NAME, ExistingWorkPolicy.REPLACE, request)
        }

        fun cancel(context: Context): Operation =
            WorkManager.getInstance(context).cancelUniqueWork(NAME)
    }
}

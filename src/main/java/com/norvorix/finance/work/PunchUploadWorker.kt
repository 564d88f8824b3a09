package com.norvorix.finance.work

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.norvorix.core.push.Notifications
import com.norvorix.finance.CateyeApp
import com.norvorix.finance.data.PunchSender
import com.norvorix.finance.data.local.QueuedPunch
import java.util.concurrent.TimeUnit

/**
 * Drains the offline punch queue to the server in the background, retrying
 * with exponential backoff while the network is unavailable.
 *
 * Each punch that was sent or failed is reported with a local notification;
 * a failed one shows the error stored on its queue entry.
 */
class PunchUploadWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val container = (applicationContext as CateyeApp).container

        val queue = container.queue.all()
        // With nothing waiting there is nothing to flush and nothing to notify. Success ends this
        // unique work instead of scheduling a backoff retry.
        if (queue.none { it.state == QueuedPunch.WAITING }) return Result.success()
        // Without a token this returns success rather than retry, so the worker doesn't back off
        // repeatedly while signed out. Queued punches stay until schedule runs again.
        if (container.session.token == null) return Result.success()

        val result = container.punchSender.flush()

        // Tell the user — each notification uses a stable per-punch id so a
        // repeated notification for the same punch replaces the old one
        // rather than stacking.
        for (punch in result.sent) {
            val kind = if (punch.kind == "in") "Check-in" else "Check-out"
            val body = when (punch.outcome) {
                "approved" -> "$kind at ${punch.time} was sent and approved."
                "rejected" -> "$kind at ${punch.time} was not accepted: " +
                    punch.reasons.joinToString("; ")
                else -> "$kind at ${punch.time} was sent and will be reviewed."
            }
            Notifications.post(
                applicationContext, Notifications.CHANNEL_SYNC, punch.id.hashCode(),
                "Offline ${kind.lowercase()} sent", body,
                "punch_reviewed", punch.id,
            )
        }
        // Failed punches are keyed by the hash of clientId, not id. A later notification about the
        // same failed entry replaces this one.
        for (punch in result.failed) {
            Notifications.post(
                applicationContext, Notifications.CHANNEL_SYNC, punch.clientId.hashCode(),
                "Offline check-in not accepted", punch.lastError,
                "punch_reviewed", null,
            )
        }

        // This when is exhaustive over Outcome, so a new outcome must get a branch here.
        return when (result.outcome) {
            // Nothing left to retry.
            PunchSender.Outcome.DONE -> Result.success()
            // A network-class failure — back off and retry automatically.
            PunchSender.Outcome.RETRY -> Result.retry()
            // No session — nothing to upload with, so don't retry in a loop.
            PunchSender.Outcome.NEEDS_AUTH -> Result.success()
        }
    }

    companion object {
        private const val NAME = "punch-queue"

        /** Enqueue (or replace) the upload. */
        fun schedule(context: Context) {
            val request = OneTimeWorkRequestBuilder<PunchUploadWorker>()
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // REPLACE drops any pending run under the same name and resets the backoff, so
            // repeated calls leave only one drain queued.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(NAME, ExistingWorkPolicy.REPLACE, request)
        }
    }
}

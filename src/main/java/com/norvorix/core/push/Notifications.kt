/*
 * Builds notification channels, tap intents and notifications for pushes, with names, the icon and
 * the launch activity taken from the host identity. The application context must implement
 * CoreHost, or the casts here throw. Posting goes from the type/id overload of post to the
 * PushTarget overload, which checks canPost, builds the notification and attaches tapIntent. That
 * intent carries the target under the EXTRA_ keys, which PushTarget.from(Intent) reads back.
 */
package com.norvorix.core.push

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.norvorix.core.CoreHost

/** Creates notification channels and posts app notifications. */
object Notifications {
    /**
     * Channel ids. Creating a channel again with an existing id updates its name and description,
     * so calling the create methods more than once is harmless.
     */
    const val CHANNEL_UPDATES = "updates"
    const val CHANNEL_REMINDERS = "reminders"
    const val CHANNEL_SYNC = "sync"

    /** Intent extras carrying a deep link target. */
    const val EXTRA_TYPE = "type"
    const val EXTRA_ID = "id"
    const val EXTRA_KIND = "kind"
    const val EXTRA_COMPANY = "companyId"

    /** (Re)creates the push-updates channel with names sourced from the host identity. */
    fun createUpdatesChannel(context: Context) {
        // Needs the application to implement CoreHost; any other application class throws
        // ClassCastException here.
        val id = (context.applicationContext as CoreHost).core.identity
        val nm = context.getSystemService(NotificationManager::class.java)
        val ch = NotificationChannel(
            CHANNEL_UPDATES,
            id.updatesChannelName,
            NotificationManager.IMPORTANCE_DEFAULT,
        )
        ch.description = id.updatesChannelDescription
        // getSystemService may return null, in which case no channel is created and no error is
        // raised.
        nm?.createNotificationChannel(ch)
    }

    /** Creates a notification channel with the given importance. */
    fun createChannel(
        context: Context,
        id: String,
        name: String,
        description: String,
        importance: Int = NotificationManager.IMPORTANCE_DEFAULT,
    ) {
        val nm = context.getSystemService(NotificationManager::class.java)
        val ch = NotificationChannel(id, name, importance)
        ch.description = description
        nm?.createNotificationChannel(ch)
    }

    /**
     * Below Android 13 there is no runtime notification permission, so this returns true; from 13
     * on, POST_NOTIFICATIONS must be granted.
     */
    fun canPost(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /** Title fallback when the payload carries none. */
    fun defaultTitle(type: String?, appName: String): String =
        when (type) {
            "payslip_ready" -> "Your payslip is ready"
            "request_reviewed" -> "Your request was reviewed"
            "punch_reviewed" -> "Your check-in was reviewed"
            "expense_update" -> "Your expense report was updated"
            "expense_approval" -> "Waiting for your approval"
            "expense_processing" -> "Expense report ready for processing"
            else -> appName
        }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses a running launch activity and hands it the new intent
     * instead of stacking a new copy. With a null target no extras are added, so
     * PushTarget.from(intent) later returns null.
     */
    fun tapIntent(context: Context, target: PushTarget?, requestCode: Int): PendingIntent {
        val app = context.applicationContext as CoreHost
        val launch = app.core.identity.launchActivity
        val tap = Intent(context, launch).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        if (target != null) {
            tap.putExtra(EXTRA_TYPE, target.type)
                .putExtra(EXTRA_ID, target.id)
                .putExtra(EXTRA_KIND, target.kind)
                .putExtra(EXTRA_COMPANY, target.companyId)
        }
        // FLAG_UPDATE_CURRENT swaps the extras of an existing PendingIntent with the same request
        // code, so each request code keeps only its latest target.
        return PendingIntent.getActivity(
            context,
            requestCode,
            tap,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /** Posts a notification on [channel] unless the user has declined notifications. */
    fun post(
        context: Context,
        channel: String,
        notificationId: Int,
        title: String,
        body: String?,
        type: String?,
        id: String?,
    ) {
        // A null type gives a null target, and any id is dropped.
        post(context, channel, notificationId, title, body, type?.let { PushTarget(it, id) })
    }

    fun post(
        context: Context,
        channel: String,
        notificationId: Int,
        title: String,
        body: String?,
        target: PushTarget?,
    ) {
        // Without permission the notification is dropped silently.
        if (!canPost(context)) return
        val app = context.applicationContext as CoreHost
        // The notificationId also serves as the tap intent's request code, so notifications with
        // different ids keep separate targets.
        val n = NotificationCompat.Builder(context, channel)
            .setSmallIcon(app.core.identity.notificationIcon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(tapIntent(context, target, notificationId))
            .build()
        // Posting again with the same id replaces the shown notification.
        NotificationManagerCompat.from(context).notify(notificationId, n)
    }
}

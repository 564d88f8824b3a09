/*
 * Handles FCM callbacks. A rotated token is stored in settings before push registration is
 * requested. A received message becomes a notification on the updates channel, and its data map
 * becomes the tap target.
 */
package com.norvorix.core.push

import com.norvorix.core.CoreHost
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Receives FCM messages and token rotations. Posts a notification for server pushes. */
class PushMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        val core = (application as CoreHost).core
        core.settings.pushToken = token
        core.push.registerSoon()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val core = (application as CoreHost).core
        val data = message.data
        val type = data["type"]
        // The title comes from the notification payload, then the data "title", then defaultTitle.
        // For example, "payslip_ready" with neither title gives "Your payslip is ready".
        val title = message.notification?.title ?: data["title"]
            ?: Notifications.defaultTitle(type, core.identity.displayName)
        val body = message.notification?.body ?: data["body"]
        // The id comes from data "id", then type, then "push", so a later push with the same key
        // replaces the earlier one.
        Notifications.post(
            context = this,
            channel = Notifications.CHANNEL_UPDATES,
            notificationId = (data["id"] ?: type ?: "push").hashCode(),
            title = title,
            body = body,
            target = PushTarget.from(data),
        )
    }
}

package com.norvorix.core.ui.settings

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import com.norvorix.core.CoreContainer

/**
 * Registers this device for push if [on] (asking for notification permission first and ignoring
 * registration failures), else unregisters it.
 */
internal suspend fun updatePushRegistration(
    on: Boolean,
    container: CoreContainer,
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    askNotifications: (Context, ManagedActivityResultLauncher<String, Boolean>) -> Unit,
) {
    if (on) {
        askNotifications(context, launcher)
        // Registration runs whatever the permission result, and its failures are dropped so
        // turning the setting on still completes.
        runCatching { container.push.register() }
    } else {
        // Unlike register, failures here reach the caller.
        container.push.unregister()
    }
}

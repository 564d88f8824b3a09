package com.norvorix.core.ui

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity
import com.norvorix.core.CoreHost
import com.norvorix.core.data.SessionState
import com.norvorix.core.push.Notifications
import com.norvorix.core.push.PushTarget
import com.norvorix.core.ui.theme.CateyeTheme

/**
 * The host activity: enables edge-to-edge, owns the notification-permission prompt, routes push targets,
 * switches company when a target names another one, and renders [CoreRoot] over the subclass's `Main`.
 */
abstract class CoreMainActivity : FragmentActivity() {

    /**
     * A push target awaiting (or showing in) the shell. Set on cold start from the launch intent the first time
     * through [onCreate], or from [onNewIntent] when a push arrives while the app is already open; the root
     * composable hands it to `Main`, and clears it once dismissed.
     */
    protected var pendingTarget by mutableStateOf<PushTarget?>(null)

    /** Whether to ask for notification permission for this user (notifications on in settings). */
    protected open fun wantsNotifications(): Boolean = (application as CoreHost).core.settings.pushEnabled

    /** The product shell (its `Main` composable), rendered inside [CoreRoot]. */
    @Composable protected abstract fun Main(target: PushTarget?, onDismiss: () -> Unit)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Skip on an activity recreation (rotation): the launch intent would replay the original deep link.
        // On a genuine cold start there is no saved bundle, so the launch target is taken.
        if (savedInstanceState == null) accept(PushTarget.from(intent))
        val core = (application as CoreHost).core

        setContent {
            CateyeTheme {
                val state by core.session.state.collectAsState()

                // Ask for notification permission once the user is signed in and wants it (Android 13+).
                val askNotifications = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestPermission(),
                ) { /* nothing to do with the result */ }
                // Keyed on whether the session is Ready, so the check runs again each time the
                // session becomes Ready, not on every state change.
                LaunchedEffect(state is SessionState.Ready) {
                    if (state is SessionState.Ready &&
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        !Notifications.canPost(this@CoreMainActivity) &&
                        wantsNotifications()
                    ) askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
                }

                CoreRoot {
                    // Dismissing sets the target to null, which recomposes Main without it.
                    Main(pendingTarget) { pendingTarget = null }
                }
            }
        }
    }

    /** Set while an activity that the app opened (a picker, a viewer, a share sheet) is in front. */
    private var handedOff = false

    @Deprecated("Activity results") override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        handedOff = true
        super.startActivityForResult(intent, requestCode, options)
    }

    override fun onStart() {
        super.onStart()
        handedOff = false
    }

    /** Leaving the foreground locks the session (when fingerprint unlock is on), but not for the app's own pickers. */
    override fun onStop() {
        super.onStop()
        if (!isChangingConfigurations && !handedOff) (application as CoreHost).core.session.lock()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replace the stored intent so later reads of `intent` see this push rather than the one
        // the activity was launched with.
        setIntent(intent)
        accept(PushTarget.from(intent))
    }

    /**
     * Takes a push target as the pending one. If it names a company other than the current one, the session
     * switches to it first, but only when the user is a member of that company.
     */
    private fun accept(target: PushTarget?) {
        // A null target leaves any pending target untouched, so an intent without a push target
        // does not clear one still showing.
        if (target == null) return
        val core = (application as CoreHost).core
        val targetCompanyId = target.companyId
        // A target with no company id, or naming the current company, needs no switch.
        if (targetCompanyId != null && targetCompanyId != core.settings.companyId) {
            // If the user is not a member of that company, the current company stays in place, and
            // the target is still made pending below.
            if (core.session.companies().any { it.id == targetCompanyId }) core.session.switchCompany(targetCompanyId)
        }
        pendingTarget = target
    }
}

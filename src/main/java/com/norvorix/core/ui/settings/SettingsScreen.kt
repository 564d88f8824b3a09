/*
 * Builds the shared settings screen in Compose. SettingToggle draws one labelled switch,
 * ServerSettings edits demo mode and the server address, and SettingsScreen lays out
 * notifications, reminders, fingerprint unlock, the caller's own sections, the server and sign
 * out. All of them read and write the container's settings object directly. ServerSettings and
 * SettingsScreen both collect settings.changes so that they recompose when it emits. A server or
 * demo-mode change while signed in launches signOutAfterServerChange, and one permission launcher
 * serves both the push toggle and the reminders slot.
 */
package com.norvorix.core.ui.settings

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import com.norvorix.core.push.Notifications
import com.norvorix.core.ui.auth.Biometric
import com.norvorix.core.ui.auth.signOutAfterServerChange
import com.norvorix.core.ui.common.Faint
import com.norvorix.core.ui.common.LocalSnackbar
import com.norvorix.core.ui.common.Section
import com.norvorix.core.ui.common.coreContainer
import kotlinx.coroutines.launch

/** A title, a subtitle and a switch. */
@Composable
fun SettingToggle(title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title)
            Faint(subtitle)
        }
        Switch(checked, onChange)
    }
}

/** Asks for notification permission where the platform needs it and it isn't granted yet. */
private fun askNotifications(context: Context, launcher: ManagedActivityResultLauncher<String, Boolean>) {
    // Only API 33 and above has the POST_NOTIFICATIONS runtime permission, so older versions ask
    // nothing; the request is also skipped when Notifications.canPost already reports true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Notifications.canPost(context)) {
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}

/** Demo mode and the server address; a change while signed in signs out. */
@Composable
fun ServerSettings(signedIn: Boolean) {
    val c = coreContainer()
    val scope = rememberCoroutineScope()
    // The value is thrown away: reading it only ties this composable to settings.changes, so the
    // plain-property reads of demoMode and serverUrl below run again when it emits.
    c.settings.changes.collectAsState().value
    // The draft address survives recomposition and starts from the stored one, but it is not reset
    // if the stored address changes elsewhere.
    var url by remember { mutableStateOf(c.settings.serverUrl) }
    // Only a signed-in user is signed out; the sign-out runs on the composition's scope, not in
    // the click handler.
    fun changed() { if (signedIn) scope.launch { signOutAfterServerChange(c) } }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SettingToggle("Demo mode", "A fake server on this phone. Sign in with anything.", c.settings.demoMode) {
            c.settings.demoMode = it
            changed()
        }
        // In demo mode the address field and its button are hidden.
        if (!c.settings.demoMode) {
            OutlinedTextField(url, { url = it }, label = { Text("Server address") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedButton(
                onClick = { c.settings.serverUrl = url; url = c.settings.serverUrl; changed() },
                enabled = url.trim().trimEnd('/') != c.settings.serverUrl,
            ) { Text("Use this server") }
        }
    }
}

/**
 * The shared settings: notifications, the app's reminders ([remindersSlot]), fingerprint unlock,
 * the product's own [sections], the server, and sign out (after the unsent-data warnings).
 */
@Composable
fun SettingsScreen(
    notificationsSubtitle: String,
    remindersSlot: @Composable (askNotifications: () -> Unit) -> Unit,
    sections: @Composable () -> Unit,
) {
    val c = coreContainer()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current
    // As in ServerSettings, this read only subscribes the screen to settings.changes.
    c.settings.changes.collectAsState().value
    // The result callback is empty, so a grant or refusal is not acted on here; callers only start
    // the request.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Null hides the sign-out dialog; a list, even an empty one, shows it with those unsent-data
    // warnings.
    var confirmSignOut by remember { mutableStateOf<List<String>?>(null) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Section("Notifications") {
            SettingToggle("Notifications", notificationsSubtitle, c.settings.pushEnabled) { on ->
                c.settings.pushEnabled = on
                // pushEnabled is already stored before the server call runs, and runCatching turns
                // any thrown error into the snackbar instead of failing the coroutine.
                scope.launch {
                    runCatching { updatePushRegistration(on, c, context, launcher, ::askNotifications) }
                        .onFailure { showSnackbarMessage(snackbar, "Could not turn notifications off on the server.") }
                }
            }
            remindersSlot { askNotifications(context, launcher) }
        }
        // The section also shows when unlock is already on without biometric support, so it can
        // still be switched off.
        if (c.biometricAvailable() || c.settings.biometricEnabled) Section("Security") {
            // Turning off disables at once. Turning on prompts on the cipher from enableCipher and
            // enables only on success; a cancel is silent and other errors go to the snackbar.
            SettingToggle("Fingerprint unlock", "Open the app with your fingerprint", c.settings.biometricEnabled) { on ->
                if (!on) c.session.disableBiometric()
                else Biometric.prompt(
                    context as FragmentActivity, "Turn on fingerprint unlock", "Confirm it's you", "Cancel",
                    c.session.enableCipher(),
                    onSuccess = { c.session.enableBiometric(it) },
                    onError = { code, msg -> if (!Biometric.isCancel(code)) scope.launch { showSnackbarMessage(snackbar, msg) } },
                )
            }
        }
        sections()
        // Passing true means any server or demo-mode change made here signs out.
        Section("Server") { ServerSettings(signedIn = true) }
        // The warnings are taken once, at the tap, and kept in the dialog state.
        OutlinedButton({ confirmSignOut = c.unsentWarnings() }, Modifier.fillMaxWidth()) { Text("Sign out") }
    }
    // With no warnings, the dialog shows the password reminder. Otherwise it shows each warning
    // and then the deletion line, split by blank lines, so two warnings give three paragraphs.
    // Confirm closes the dialog before sign-out is launched.
    confirmSignOut?.let { warnings ->
        AlertDialog(
            onDismissRequest = { confirmSignOut = null },
            title = { Text("Sign out?") },
            text = {
                Text(if (warnings.isEmpty()) "You will need your password to sign in again."
                else (warnings + "Signing out deletes it from this phone.").joinToString("\n\n"))
            },
            confirmButton = { TextButton({ confirmSignOut = null; scope.launch { signOutSession(c) } }) { Text("Sign out") } },
            dismissButton = { TextButton({ confirmSignOut = null }) { Text("Cancel") } },
        )
    }
}

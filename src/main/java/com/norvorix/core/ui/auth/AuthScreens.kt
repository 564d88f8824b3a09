package com.norvorix.core.ui.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import com.norvorix.core.data.remote.ConfigCompany
import com.norvorix.core.ui.common.AppCard
import com.norvorix.core.ui.common.BusyButton
import com.norvorix.core.ui.common.Callout
import com.norvorix.core.ui.common.Faint
import com.norvorix.core.ui.common.LocalSnackbar
import com.norvorix.core.ui.common.Tone
import com.norvorix.core.ui.common.act
import com.norvorix.core.ui.common.coreContainer
import com.norvorix.core.ui.settings.ServerSettings
import kotlinx.coroutines.launch

/** A scrolling, centred column for the screens shown before the app's shell. */
@Composable
private fun GateColumn(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
}

@Composable
private fun Brand() {
    val id = coreContainer().identity
    Image(painterResource(id.logo), null, Modifier.size(72.dp))
    Text(id.displayName, style = MaterialTheme.typography.headlineSmall)
}

/** Email and password against the chosen server, or demo mode; [message] says why we are here. */
@Composable
fun SignInScreen(message: String?) {
    val c = coreContainer()
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current
    c.settings.changes.collectAsState().value
    var email by remember { mutableStateOf(c.settings.userEmail.orEmpty()) }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var server by remember { mutableStateOf(false) }
    val canSubmit = c.settings.demoMode || (email.isNotBlank() && password.isNotEmpty())
    GateColumn {
        Brand()
        Faint(c.identity.signInSubtitle)
        message?.let { Callout(it, Tone.Warning) }
        if (c.settings.demoMode) Callout("Demo mode: a fake server on this phone. Sign in with anything.")
        OutlinedTextField(
            email, { email = it }, label = { Text("Email") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        OutlinedTextField(
            password, { password = it }, label = { Text("Password") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        error?.let { Callout(it, Tone.Danger) }
        BusyButton("Sign in", busy, enabled = canSubmit, busyLabel = "Signing in…") {
            error = null
            scope.act(snackbar, setBusy = { busy = it }, setError = { error = it }) { c.session.signIn(email, password) }
        }
        Faint(c.identity.signInHelp)
        TextButton({ server = !server }) { Text(if (server) "Hide server settings" else "Server settings") }
        if (server) ServerSettings(signedIn = false)
    }
}

/** The fingerprint gate; the password is the way around it. */
@Composable
fun LockScreen() {
    val c = coreContainer()
    val activity = LocalContext.current as FragmentActivity
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    fun unlock() {
        val cipher = c.session.unlockCipher()
        if (cipher == null) {
            error = "Fingerprint unlock is no longer available. Sign in with your password."
            return
        }
        Biometric.prompt(
            activity, "Unlock ${c.identity.displayName}", "Confirm it's you", "Use password", cipher,
            onSuccess = { unlocked -> scope.launch { runCatching { unlockWithCipher(c, unlocked, busy) }.onFailure { error = it.message } } },
            onError = { code, msg -> if (!Biometric.isCancel(code)) error = msg },
        )
    }
    LaunchedEffect(Unit) { unlock() }
    GateColumn {
        Brand()
        Faint("Locked. Unlock with your fingerprint.")
        error?.let { Callout(it, Tone.Danger) }
        BusyButton("Unlock", busy.value, busyLabel = "Unlocking…") { unlock() }
        OutlinedButton({ c.session.usePassword() }, Modifier.fillMaxWidth()) { Text("Use password") }
    }
}

/** The server requires a new password before anything else. */
@Composable
fun ChangePasswordScreen() {
    val c = coreContainer()
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val current = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    GateColumn {
        Brand()
        Faint("Choose a new password to continue.")
        OutlinedTextField(
            current.value, { current.value = it }, label = { Text("Current password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            newPassword.value, { newPassword.value = it }, label = { Text("New password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(),
        )
        if (error.value.isNotEmpty()) Callout(error.value, Tone.Danger)
        BusyButton("Change password", busy.value, enabled = current.value.isNotEmpty() && newPassword.value.isNotEmpty(), busyLabel = "Saving…") {
            error.value = ""
            scope.launch { changePasswordSubmit(c, busy, current, newPassword, error) }
        }
        OutlinedButton({ scope.launch { signOutAfterChangePassword(c) } }, Modifier.fillMaxWidth()) { Text("Sign out") }
    }
}

/** Pick the company to work in. */
@Composable
fun ChooseCompanyScreen(companies: List<ConfigCompany>, onChoose: (String) -> Unit) {
    GateColumn {
        Brand()
        Text("Choose a company", style = MaterialTheme.typography.titleMedium)
        companies.forEach { co ->
            AppCard(onClick = { onChoose(co.id) }) {
                Text(co.name.ifBlank { co.id }, style = MaterialTheme.typography.titleSmall)
                if (co.employeeCode.isNotBlank()) Faint(co.employeeCode)
            }
        }
    }
}

/** This build is below the server's [minimum]. */
@Composable
fun UpdateRequiredScreen(minimum: String) {
    val c = coreContainer()
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current
    var busy by remember { mutableStateOf(false) }
    GateColumn {
        Brand()
        Text("Update required", style = MaterialTheme.typography.titleMedium)
        Callout(
            "This version (${c.identity.versionName}) is no longer supported. Install version $minimum or later to go on.",
            Tone.Warning,
        )
        BusyButton("Check again", busy, busyLabel = "Checking…") {
            scope.act(snackbar, setBusy = { busy = it }) { afterAuthUpdate(c) }
        }
        OutlinedButton({ scope.launch { signOutFromUpdateRequired(c) } }, Modifier.fillMaxWidth()) { Text("Sign out") }
    }
}

/** Offered once after sign-in: keep the session behind a fingerprint. */
@Composable
fun BiometricOfferDialog() {
    val c = coreContainer()
    val activity = LocalContext.current as FragmentActivity
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current
    AlertDialog(
        onDismissRequest = { c.session.biometricOfferAnswered() },
        title = { Text("Unlock with fingerprint?") },
        text = { Text("Open ${c.identity.displayName} with your fingerprint instead of your password.") },
        confirmButton = {
            TextButton({
                Biometric.prompt(
                    activity, "Turn on fingerprint unlock", "Confirm it's you", "Cancel", c.session.enableCipher(),
                    onSuccess = { cipher ->
                        val on = c.session.enableBiometric(cipher)
                        c.session.biometricOfferAnswered()
                        if (on) scope.launch { showBiometricOfferSnackbar(snackbar, "Fingerprint unlock is on") }
                    },
                    onError = { code, msg ->
                        c.session.biometricOfferAnswered()
                        if (!Biometric.isCancel(code)) scope.launch { showBiometricOfferSnackbar(snackbar, msg) }
                    },
                )
            }) { Text("Turn on") }
        },
        dismissButton = { TextButton({ c.session.biometricOfferAnswered() }) { Text("Not now") } },
    )
}

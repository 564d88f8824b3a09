/*
 * Shows the signed-in employee's profile as a list of cards: personal details, a change-request
 * form, home-location submission, the user's own change requests, an optional company switcher,
 * and settings and sign-out actions. ProfileScreen loads the Profile once and hands data.reload()
 * down as a callback. Each child section calls that callback after a successful submit, so the
 * screen refetches requests and flags. ChangeRequest and HomeLocation each keep their own busy
 * flag. They run their network work through scope.act, which is given the snackbar, a done message
 * and a busy setter.
 */
package com.norvorix.finance.ui.profile

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Business
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.norvorix.core.Dates
import com.norvorix.core.data.remote.PortalMe
import com.norvorix.core.data.remote.Profile
import com.norvorix.core.ui.common.AppCard
import com.norvorix.core.ui.common.BusyButton
import com.norvorix.core.ui.common.Callout
import com.norvorix.core.ui.common.Faint
import com.norvorix.core.ui.common.LabelValue
import com.norvorix.core.ui.common.LoadView
import com.norvorix.core.ui.common.LocalSnackbar
import com.norvorix.core.ui.common.Section
import com.norvorix.core.ui.common.Tone
import com.norvorix.core.ui.common.act
import com.norvorix.core.ui.common.rememberLoad
import com.norvorix.finance.ui.common.RequestList
import com.norvorix.finance.ui.common.container

import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Composable
fun ProfileScreen(nav: NavHostController, me: PortalMe?, onCompanyChanged: () -> Unit) {
    // The profile is cached under the "profile" key, and every section below reloads this same
    // load after an action changes server state.
    val data = rememberLoad("profile") { session.api { loadProfile() } }
    val c = container()
    val scope = rememberCoroutineScope()

    LoadView(data) { p ->
        item { Details(p) }
        item { ChangeRequest { data.reload() } }
        item { HomeLocation(p) { data.reload() } }
        item { Section("My change requests") { RequestList(p.requests, { data.reload() }) } }
        // A null me or null companies list counts as zero companies, so the switcher appears only
        // with two or more; with exactly one company it stays hidden.
        if ((me?.companies?.size ?: 0) > 1) item {
            Section("Company") {
                // Tapping a card switches the session's company first, then notifies the caller,
                // then reloads, so the reload fetches the newly selected company's profile.
                me?.companies?.forEach { co ->
                    AppCard(onClick = {
                        c.session.switchCompany(co.companyId); onCompanyChanged(); data.reload()
                    }) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Outlined.Business, null)
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Text(co.companyName)
                                Faint(co.employeeCode)
                            }
                            // The check mark follows me.companyId, which comes from the caller and
                            // is not changed by the click here, so it moves only when the caller
                            // supplies an updated me.
                            if (co.companyId == me?.companyId)
                                Icon(Icons.Outlined.CheckCircle, "Current company", tint = MaterialTheme.colorScheme.primary)
                        }
                    }
                }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { nav.navigate("settings") }, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)) {
                    Icon(Icons.Outlined.Settings, null); Spacer(Modifier.width(8.dp)); Text("Settings")
                }
                // Sign-out runs in this composition's coroutine scope with the shared container.
                TextButton(onClick = { scope.launch { signOutSession(c) } }, modifier = Modifier.fillMaxWidth()) {
                    Text("Sign out", color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}

@Composable
private fun Details(p: Profile) {
    Section("My details") {
        AppCard {
            // Combined rows keep only their non-null parts: designation "Analyst" with a null
            // department shows "Analyst", and all parts null gives an empty string. Dates are
            // formatted only when present. Any tax regime other than exactly "new", null included,
            // shows "Old".
            listOf(
                "Code" to p.code, "Name" to p.name,
                "Designation" to listOfNotNull(p.designation, p.department).joinToString(", "),
                "Location" to p.location, "Joined" to p.doj?.let(Dates::format),
                "Date of birth" to p.dob?.let(Dates::format), "Email" to p.email,
                "Phone" to p.phone, "Address" to p.address,
                "PAN" to p.pan, "Aadhaar" to p.aadhaar, "UAN" to p.uan,
                "Bank" to listOfNotNull(p.bankName, p.bankAccount, p.ifsc).joinToString(" · "),
                "Tax regime" to (if (p.taxRegime == "new") "New (s.115BAC)" else "Old"),
            ).forEach { (l, v) -> LabelValue(l, v) }
        }
    }
}

@Composable
private fun ChangeRequest(onSent: () -> Unit) {
    val c = container(); val scope = rememberCoroutineScope(); val snackbar = LocalSnackbar.current
    // Each field's MutableState is kept alongside its delegate because changeRequestSent receives
    // the state objects to clear them after sending. rememberSaveable keeps typed text across
    // configuration changes.
    val accountState = rememberSaveable { mutableStateOf("") }; var account by accountState
    val ifscState = rememberSaveable { mutableStateOf("") }; var ifsc by ifscState
    val bankState = rememberSaveable { mutableStateOf("") }; var bank by bankState
    val phoneState = rememberSaveable { mutableStateOf("") }; var phone by phoneState
    val addressState = rememberSaveable { mutableStateOf("") }; var address by addressState
    val reasonState = rememberSaveable { mutableStateOf("") }; var reason by reasonState
    // busy uses plain remember, so it is not restored if the screen is recreated mid-submit.
    var busy by remember { mutableStateOf(false) }
    // Submitting needs at least one detail field; the reason alone doesn't count.
    val any = listOf(account, ifsc, bank, phone, address).any { it.isNotBlank() }

    Section("Request a change") {
        Faint("Fill only what changes. Payroll approves it before it is used.")
        // Only digits are kept, capped at 20: typing "12-34 56" stores "123456".
        OutlinedTextField(account, { account = it.filter(Char::isDigit).take(20) }, label = { Text("Bank account number") }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // IFSC is uppercased and cut to 11 characters; its format is not checked here.
            OutlinedTextField(ifsc, { ifsc = it.uppercase().take(11) }, label = { Text("IFSC") }, modifier = Modifier.weight(1f), singleLine = true)
            OutlinedTextField(bank, { bank = it.take(100) }, label = { Text("Bank name") }, modifier = Modifier.weight(1f), singleLine = true)
        }
        OutlinedTextField(phone, { phone = it.take(20) }, label = { Text("Phone") }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine = true)
        OutlinedTextField(address, { address = it.take(500) }, label = { Text("Address") }, modifier = Modifier.fillMaxWidth(), minLines = 2)
        OutlinedTextField(reason, { reason = it.take(500) }, label = { Text("Reason") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        // The button shows busyLabel while busy is true; busy is set and cleared through act's
        // setBusy.
        BusyButton("Submit for approval", busy, enabled = any, busyLabel = "Submitting…") {
            scope.act(snackbar, done = "Change requested", setBusy = { busy = it }) {
                // Fields are cleared only after the request returns, so a submit that throws keeps
                // what was typed.
                changeRequestSent(c, onSent, accountState, ifscState, bankState, phoneState, addressState, reasonState)
            }
        }
    }
}

@Composable
private fun HomeLocation(p: Profile, onSent: () -> Unit) {
    val c = container(); val scope = rememberCoroutineScope(); val snackbar = LocalSnackbar.current
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // A pending home_location request replaces the button with a warning callout, so a second
    // request cannot be started while one awaits approval.
    val pending = p.requests.any { it.kind == "home_location" && it.status == "pending" }
    // Either permission being granted is enough. Granting only coarse location proceeds the same
    // as fine. A full denial sets the error instead of sending.
    val perm = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
        if (r.values.any { it }) {
            scope.act(snackbar, done = "Home location sent for approval",
                setBusy = { busy = it }, setError = { error = it }) {
                // The old error is cleared at the start of each attempt, so a stale denial message
                // does not remain beside a new attempt's outcome.
                error = null
                // The location fix is taken before the API call; if getting it throws, nothing is
                // sent and act receives the failure.
                val fix = c.location.current()
                c.session.api { sendHomeLocation(fix) }
                // onSent reloads the profile; the new pending request then hides the button behind
                // the waiting callout.
                onSent()
            }
        } else error = "Location permission was denied."
    }
    Section("Home location (for WFH)") {
        // homeLocation.set only changes this message; the button's availability depends on pending
        // alone.
        Faint(if (p.homeLocation.set) "An approved home location is on file." else "No approved home location yet: WFH check-ins will need review.")
        if (pending) {
            Callout("A new home location is waiting for approval.", Tone.Warning)
        } else OutlinedButton(
            onClick = {
                if (c.location.hasPermission()) {
                    // With permission already held, the system prompt is skipped and the same
                    // fetch-and-send steps run directly.
                    scope.act(snackbar, done = "Home location sent for approval",
                        setBusy = { busy = it }, setError = { error = it }) {
                        // Cleared here for the same reason as in the permission callback.
                        error = null
                        val fix = c.location.current()
                        c.session.api { sendHomeLocation(fix) }
                        onSent()
                    }
                } else perm.launch(arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp), enabled = !busy,
        ) { Icon(Icons.Outlined.Home, null); Spacer(Modifier.width(8.dp)); Text(if (busy) "Getting your location…" else "I am at home — use my current location") }
        // The error comes either from a permission denial or from act's setError after a failed
        // fetch or send.
        error?.let { Callout(it, Tone.Danger) }
    }
}

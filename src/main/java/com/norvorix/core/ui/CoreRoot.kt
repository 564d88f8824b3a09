/*
 * Observes the session's state flow and maps each state to one screen, providing a single snackbar
 * host to all of them while the session is not yet ready.
 */
package com.norvorix.core.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.norvorix.core.CoreContainer
import com.norvorix.core.data.SessionState
import com.norvorix.core.ui.auth.BiometricOfferDialog
import com.norvorix.core.ui.auth.ChangePasswordScreen
import com.norvorix.core.ui.auth.ChooseCompanyScreen
import com.norvorix.core.ui.auth.LockScreen
import com.norvorix.core.ui.auth.SignInScreen
import com.norvorix.core.ui.auth.UpdateRequiredScreen
import com.norvorix.core.ui.common.Loading
import com.norvorix.core.ui.common.coreContainer
import com.norvorix.core.ui.common.LocalSnackbar

/**
 * The session state machine -> render the right screen. Starts the session if it is still starting,
 * and shows [main] once the session is ready.
 */
@Composable
fun CoreRoot(main: @Composable () -> Unit) {
    val container = coreContainer()
    // Each new SessionState emitted by the session triggers recomposition, which re-runs the when
    // below.
    val state by container.session.state.collectAsState()
    // remember keeps one host across recompositions, so queued messages survive state changes.
    val snackbar = remember { SnackbarHostState() }
    // The Unit key runs this once per entry into composition, not on state changes; checking the
    // current value first means a session already past Starting is not started again.
    LaunchedEffect(Unit) { if (container.session.state.value == SessionState.Starting) container.session.start() }

    // The screens read this host through LocalSnackbar to post messages.
    CompositionLocalProvider(LocalSnackbar provides snackbar) {
        // While Ready, no snackbar host is placed and the scaffold padding is dropped below, so
        // main gets the whole surface.
        Scaffold(snackbarHost = { if (state !is SessionState.Ready) SnackbarHost(snackbar) }) { pad ->
            Surface(modifier = Modifier.padding(if (state is SessionState.Ready) PaddingValues() else pad)) {
                // Binding s lets each branch smart-cast to read that state's fields.
                when (val s = state) {
                    SessionState.Starting -> Loading()
                    is SessionState.SignedOut -> SignInScreen(message = s.message)
                    SessionState.Locked -> LockScreen()
                    SessionState.MustChangePassword -> ChangePasswordScreen()
                    is SessionState.ChooseCompany -> ChooseCompanyScreen(s.companies) { container.session.chooseCompany(it) }
                    is SessionState.UpdateRequired -> UpdateRequiredScreen(s.minimum)
                    is SessionState.Ready -> {
                        main()
                        // Drawn after main, so the dialog appears over it.
                        if (s.offerBiometric) BiometricOfferDialog()
                    }
                }
            }
        }
    }
}

package com.norvorix.core.data

import com.norvorix.core.data.remote.ConfigCompany

/**
 * What gates the app before any screen renders.
 *
 * `Starting` — start-up is still in flight.
 * `Locked` — only the unlock gate is available.
 * `ChooseCompany` — the company chooser is shown for the listed companies.
 * `MustChangePassword` — the change-password screen is the whole surface until it clears.
 * `Ready` — signed in; [Ready.offerBiometric] says whether to offer biometric unlock.
 */
sealed interface SessionState {
    data object Starting : SessionState

    data object Locked : SessionState

    data class SignedOut(val message: String? = null) : SessionState

    /** The running build is below [minimum]; the gate's meaning needs a state of its own. */
    data class UpdateRequired(val minimum: String) : SessionState

    data class ChooseCompany(val companies: List<ConfigCompany>) : SessionState

    data object MustChangePassword : SessionState

    data class Ready(val offerBiometric: Boolean = false) : SessionState
}

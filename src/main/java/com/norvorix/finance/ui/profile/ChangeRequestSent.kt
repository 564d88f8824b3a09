/*
 * Submits a profile change request through the container's session, then clears every form field
 * and notifies the caller.
 */
package com.norvorix.finance.ui.profile

import androidx.compose.runtime.MutableState
import com.norvorix.finance.AppContainer

internal suspend fun changeRequestSent(container: AppContainer, onSent: () -> Unit, accountState: MutableState<String>, ifscState: MutableState<String>, bankState: MutableState<String>, phoneState: MutableState<String>, addressState: MutableState<String>, reasonState: MutableState<String>) {
    container.session.api { changeProfileRequest(accountState, ifscState, bankState, phoneState, addressState, reasonState) }
    // Clearing comes after the api call, so the request reads the values before they are reset.
    accountState.value = ""
    ifscState.value = ""
    bankState.value = ""
    phoneState.value = ""
    addressState.value = ""
    reasonState.value = ""
    onSent()
}

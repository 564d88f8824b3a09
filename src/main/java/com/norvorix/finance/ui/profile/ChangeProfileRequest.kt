/*
 * Builds a profile change request from six text states and sends it through the backend's
 * profileRequest call.
 */
package com.norvorix.finance.ui.profile

import androidx.compose.runtime.MutableState
import com.norvorix.core.data.Backend
import com.norvorix.core.data.remote.ProfileChangeRequest

/**
 * Optional fields are trimmed and become null when blank, so untouched inputs stay unset; the
 * reason is trimmed but always sent, even when empty.
 */
internal suspend fun Backend.changeProfileRequest(accountState: MutableState<String>, ifscState: MutableState<String>, bankState: MutableState<String>, phoneState: MutableState<String>, addressState: MutableState<String>, reasonState: MutableState<String>) = profileRequest(ProfileChangeRequest(
    bankAccount = accountState.value.trim().takeIf { it.isNotBlank() },
    ifsc = ifscState.value.trim().takeIf { it.isNotBlank() },
    bankName = bankState.value.trim().takeIf { it.isNotBlank() },
    phone = phoneState.value.trim().takeIf { it.isNotBlank() },
    address = addressState.value.trim().takeIf { it.isNotBlank() },
    reason = reasonState.value.trim(),
))

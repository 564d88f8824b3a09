/*
 * Runs the session's unlocked call with the cipher while busy is true, and the finally block
 * clears busy even when that call throws.
 */
package com.norvorix.core.ui.auth

import androidx.compose.runtime.MutableState
import com.norvorix.core.CoreContainer
import javax.crypto.Cipher

internal suspend fun unlockWithCipher(
    container: CoreContainer,
    cipher: Cipher,
    busy: MutableState<Boolean>,
) {
    busy.value = true
    try {
        container.session.unlocked(cipher)
    }
    finally {
        busy.value = false
    }
}

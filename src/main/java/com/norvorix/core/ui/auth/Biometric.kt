/*
 * Shows a strong-biometric prompt that authenticates a caller-supplied Cipher and reports the
 * outcome through two callbacks on the main thread. prompt builds the callback and the prompt
 * info, then starts authentication with the cipher wrapped in a CryptoObject. isCancel lets
 * callers tell user or system cancellations apart from real failures.
 */
package com.norvorix.core.ui.auth

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import javax.crypto.Cipher

/**
 * Runs a [BiometricPrompt] bound to a [Cipher].
 */
object Biometric {

    fun prompt(
        activity: FragmentActivity,
        title: String,
        subtitle: String,
        negative: String,
        cipher: Cipher,
        onSuccess: (Cipher) -> Unit,
        onError: (code: Int, message: String) -> Unit
    ) {
        val prompt = BiometricPrompt(
            activity,
            ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // The unlocked cipher comes back inside the result's CryptoObject, and a
                    // missing one is reported as error code -1 rather than as success.
                    val c = result.cryptoObject?.cipher
                    if (c != null) {
                        onSuccess(c)
                    } else {
                        onError(-1, "Fingerprint unlock failed. Try again.")
                    }
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    // Cancellations also arrive here, and callers can filter them out with
                    // isCancel.
                    onError(errorCode, errString.toString())
                }
            }
        )

        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setNegativeButtonText(negative)
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_STRONG
            )
            .setConfirmationRequired(false)
            .build()

        prompt.authenticate(info, BiometricPrompt.CryptoObject(cipher))
    }

    fun isCancel(code: Int): Boolean =
        code == BiometricPrompt.ERROR_USER_CANCELED ||
            code == BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
            code == BiometricPrompt.ERROR_CANCELED
}

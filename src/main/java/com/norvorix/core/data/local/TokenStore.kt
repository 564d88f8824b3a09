package com.norvorix.core.data.local

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.core.content.edit
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Keeps the bearer token: a plain copy, or a copy encrypted with an Android Keystore key that only
 * a biometric scan unlocks. At most one of the two is held at a time.
 */
class TokenStore(context: Context) {
    private val prefs = context.getSharedPreferences("tokens", Context.MODE_PRIVATE)

    fun hasBiometricToken(): Boolean = prefs.contains("biometric") && prefs.contains("biometricIv")

    fun readPlain(): String? = prefs.getString("plain", null)

    fun savePlain(token: String) = prefs.edit { putString("plain", token) }

    /** Forget both copies and the biometric key. */
    fun clear() {
        prefs.edit { remove("plain"); remove("biometric"); remove("biometricIv") }
        runCatching { keyStore().deleteEntry(KEY) }
    }

    /** A cipher to encrypt the token once the user has scanned; a new key replaces any old one. */
    fun biometricEncryptCipher(): Cipher {
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(KEY, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true)
                .build()
        )
        return Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, generator.generateKey()) }
    }

    /** A cipher to decrypt the stored token; null when there is none or its key is gone. */
    fun biometricDecryptCipher(): Cipher? {
        val iv = prefs.getString("biometricIv", null) ?: return null
        return try {
            val key = keyStore().getKey(KEY, null) as? SecretKey ?: return null
            Cipher.getInstance(TRANSFORMATION).apply {
                init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)))
            }
        } catch (e: Exception) {
            null
        }
    }

    /** Encrypt [token] with the authenticated [cipher]; the plain copy is removed. */
    fun saveBiometric(cipher: Cipher, token: String) {
        val sealed = cipher.doFinal(token.toByteArray(Charsets.UTF_8))
        prefs.edit {
            putString("biometric", Base64.encodeToString(sealed, Base64.NO_WRAP))
            putString("biometricIv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            remove("plain")
        }
    }

    /** The token behind the authenticated [cipher]; null when it can't be read. */
    fun readBiometric(cipher: Cipher): String? {
        val sealed = prefs.getString("biometric", null) ?: return null
        return runCatching { String(cipher.doFinal(Base64.decode(sealed, Base64.NO_WRAP)), Charsets.UTF_8) }.getOrNull()
    }

    /** Keep [token] as a plain copy and drop the biometric one. */
    fun moveToPlain(token: String) {
        clear()
        savePlain(token)
    }

    private fun keyStore(): KeyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }

    private companion object {
        const val KEYSTORE = "AndroidKeyStore"
        const val KEY = "biometric_token"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}

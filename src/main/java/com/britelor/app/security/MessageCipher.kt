package com.britelor.app.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Encrypts text kept on the device (cached messages, queued payloads) with an AES-256-GCM key that
 * lives in the Android keystore. Stored form: base64(12-byte IV || ciphertext || 16-byte tag).
 */
class MessageCipher {

    fun encrypt(plain: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed, so the cipher picks a fresh random one that is stored in front.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val sealed = cipher.iv + cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        return Base64.getEncoder().encodeToString(sealed)
    }

    /**
     * Throws when [stored] is not base64, too short, or fails the GCM tag check (other key,
     * altered bytes).
     */
    fun decrypt(stored: String): String {
        val sealed = Base64.getDecoder().decode(stored)
        require(sealed.size >= IV_BYTES + TAG_BITS / 8) { "stored text too short" }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, sealed, 0, IV_BYTES))
        val plain = cipher.doFinal(sealed, IV_BYTES, sealed.size - IV_BYTES)
        return String(plain, Charsets.UTF_8)
    }

    private fun key(): SecretKey {
        // One lock for every instance: two instances creating the key at once would leave one of
        // them holding a key that the alias no longer names.
        synchronized(LOCK) {
            val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
            // The existing key is reused; a new key under the alias would make every stored
            // text unreadable.
            keyStore.getKey(KEY_ALIAS, null)?.let { return it as SecretKey }
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
            val spec = KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
            generator.init(spec)
            return generator.generateKey()
        }
    }

    private companion object {
        const val KEYSTORE = "AndroidKeyStore"
        const val KEY_ALIAS = "britelor_message_aes"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
        const val TAG_BITS = 128
        val LOCK = Any()
    }
}

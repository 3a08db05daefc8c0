package com.britelor.app.security.e2ee

import android.content.Context
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * This device's X25519 identity. The private key never leaves this class; [agree] gives the
 * shared secret with another party's public key.
 */
class E2eeIdentity internal constructor(private val privateKey: X25519PrivateKeyParameters) {
    private val publicBase64: String =
        Base64.getEncoder().encodeToString(privateKey.generatePublicKey().encoded)

    /** The 32-byte public key in standard base64 (with padding), as uploaded to the server. */
    fun x25519PublicBase64(): String = publicBase64

    /** Lowercase hex SHA-256 of the UTF-8 bytes of [x25519PublicBase64]: 64 characters. */
    fun fingerprintHex(): String =
        MessageDigest.getInstance("SHA-256")
            .digest(publicBase64.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * X25519 shared secret with the raw 32-byte [peerPublic]. Throws on another length, and on a
     * low-order key that would give an all-zero secret.
     */
    internal fun agree(peerPublic: ByteArray): ByteArray {
        require(peerPublic.size == X25519PublicKeyParameters.KEY_SIZE) { "clave X25519 invalida" }
        val agreement = X25519Agreement().apply { init(privateKey) }
        val secret = ByteArray(agreement.agreementSize)
        // BouncyCastle throws IllegalStateException when the result is all zeros.
        agreement.calculateAgreement(X25519PublicKeyParameters(peerPublic, 0), secret, 0)
        return secret
    }
}

/**
 * Keeps the persistent identity and the trust-on-first-use pins of peers' public keys in private
 * SharedPreferences. A pin changes only through [acceptNewPeerKey].
 */
class E2eeIdentityStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    @Volatile
    private var cached: E2eeIdentity? = null

    /** The first call creates the identity and stores it; later calls return the same one. */
    fun getOrCreateIdentity(): E2eeIdentity {
        cached?.let { return it }
        // One lock for every instance, so two stores can't each create a different identity.
        synchronized(LOCK) {
            val stored = prefs.getString(KEY_PRIVATE, null)
            val privateKey = if (stored != null) {
                X25519PrivateKeyParameters(Base64.getDecoder().decode(stored), 0)
            } else {
                X25519PrivateKeyParameters(SecureRandom()).also {
                    // commit, not apply: the key must be on disk before its public half is
                    // published.
                    prefs.edit()
                        .putString(KEY_PRIVATE, Base64.getEncoder().encodeToString(it.encoded))
                        .commit()
                }
            }
            return E2eeIdentity(privateKey).also { cached = it }
        }
    }

    /** False when nothing is pinned for [peerUserId] yet. */
    fun hasPeerKeyChanged(peerUserId: String, key: String): Boolean {
        val pinned = prefs.getString(pinKey(peerUserId), null) ?: return false
        return pinned != key
    }

    /** Returns the pinned key; with none pinned, [key] is pinned first and returned. */
    fun pinnedOrPinPeerKey(peerUserId: String, key: String): String = synchronized(LOCK) {
        prefs.getString(pinKey(peerUserId), null) ?: key.also {
            prefs.edit().putString(pinKey(peerUserId), it).commit()
        }
    }

    /** Replaces the pin with [newKey], e.g. after the user re-trusts a changed key. */
    fun acceptNewPeerKey(peerUserId: String, newKey: String) {
        synchronized(LOCK) {
            prefs.edit().putString(pinKey(peerUserId), newKey).commit()
        }
    }

    private fun pinKey(peerUserId: String) = "$PIN_PREFIX$peerUserId"

    private companion object {
        const val PREFS_NAME = "britelor_e2ee_identity"
        const val KEY_PRIVATE = "x25519_private"
        const val PIN_PREFIX = "peer_pin:"
        val LOCK = Any()
    }
}

package com.britelor.app.security.e2ee

import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter
import java.security.SecureRandom
import java.util.Base64

/**
 * Message encryption between two X25519 identities.
 *
 * The key is HKDF-SHA256 over the X25519 secret of one party's private key and the other's public
 * key, so the sender (with the receiver's public key) and the receiver (with the sender's) derive
 * the same key, and the sender can read back what it sent. Each message has its own random salt
 * and nonce; ChaCha20-Poly1305 binds the caller's aad.
 *
 * Wire format: `e2ee1:` + base64(salt 16 || nonce 12 || ciphertext || tag 16).
 */
object E2eeCipher {
    private const val PREFIX = "e2ee1:"
    private const val INFO = "britelor-e2ee-v1"
    private const val SALT_BYTES = 16
    private const val NONCE_BYTES = 12
    private const val TAG_BITS = 128
    private const val KEY_BYTES = 32
    private val random = SecureRandom()

    /** True for text in this wire format; says nothing about whether it decrypts. */
    fun isE2eeWire(s: String): Boolean = s.startsWith(PREFIX)

    fun encrypt(plain: String, peerPublicKey: String, self: E2eeIdentity, aad: String): String {
        val salt = ByteArray(SALT_BYTES).also { random.nextBytes(it) }
        val nonce = ByteArray(NONCE_BYTES).also { random.nextBytes(it) }
        val aead = aead(true, deriveKey(self, peerPublicKey, salt), nonce, aad)
        val input = plain.toByteArray(Charsets.UTF_8)
        val out = ByteArray(aead.getOutputSize(input.size))
        val n = aead.processBytes(input, 0, input.size, out, 0)
        aead.doFinal(out, n)
        return PREFIX + Base64.getEncoder().encodeToString(salt + nonce + out)
    }

    /**
     * [senderPublicKey] is the other party's key: the sender's for a received message, the
     * receiver's for one this identity sent. Throws on a wrong key, wrong aad, altered text or
     * malformed wire.
     */
    fun decrypt(wire: String, senderPublicKey: String, self: E2eeIdentity, aad: String): String {
        require(isE2eeWire(wire)) { "no es formato e2ee1" }
        val body = Base64.getDecoder().decode(wire.substring(PREFIX.length))
        require(body.size >= SALT_BYTES + NONCE_BYTES + TAG_BITS / 8) { "mensaje e2ee truncado" }
        val salt = body.copyOfRange(0, SALT_BYTES)
        val nonce = body.copyOfRange(SALT_BYTES, SALT_BYTES + NONCE_BYTES)
        val offset = SALT_BYTES + NONCE_BYTES
        val aead = aead(false, deriveKey(self, senderPublicKey, salt), nonce, aad)
        val out = ByteArray(aead.getOutputSize(body.size - offset))
        val n = aead.processBytes(body, offset, body.size - offset, out, 0)
        // doFinal checks the tag and throws InvalidCipherTextException on any mismatch.
        val total = n + aead.doFinal(out, n)
        return String(out, 0, total, Charsets.UTF_8)
    }

    private fun deriveKey(self: E2eeIdentity, otherPublicKey: String, salt: ByteArray): ByteArray {
        val other = Base64.getDecoder().decode(otherPublicKey.trim())
        val secret = self.agree(other)
        // Both public keys go into the info, re-encoded and sorted, so both sides build the same
        // bytes.
        val keys = listOf(self.x25519PublicBase64(), Base64.getEncoder().encodeToString(other)).sorted()
        val info = "$INFO|${keys[0]}|${keys[1]}".toByteArray(Charsets.UTF_8)
        val hkdf = HKDFBytesGenerator(SHA256Digest()).apply { init(HKDFParameters(secret, salt, info)) }
        secret.fill(0)
        return ByteArray(KEY_BYTES).also { hkdf.generateBytes(it, 0, KEY_BYTES) }
    }

    private fun aead(forEncryption: Boolean, key: ByteArray, nonce: ByteArray, aad: String) =
        ChaCha20Poly1305().apply {
            init(forEncryption, AEADParameters(KeyParameter(key), TAG_BITS, nonce, aad.toByteArray(Charsets.UTF_8)))
            key.fill(0)
        }
}

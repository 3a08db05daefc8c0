/*
 * Seals and opens push-to-talk audio chunks with ChaCha20-Poly1305 under a 32-byte session key.
 * The output is Base64 text behind ENC_PREFIX. Both sides must pass the same seq for a chunk, and
 * the same key must not seal two chunks with one seq, because the nonce depends only on seq. The
 * sender and receiver must also share the key through some other channel.
 */
package com.britelor.app.walkie

import java.security.SecureRandom
import java.util.Base64

import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter

/**
 * PTT PCM encryption. Each chunk is sealed on its own with ChaCha20-Poly1305; the nonce is
 * derived from seq and is not sent in the body.
 */
object WalkieCrypto {
    const val ENC_PREFIX = "PTTENC:"
    const val PLAIN_PREFIX = "PTTPCM:"
    private const val NONCE_LEN = 12
    private const val TAG_BITS = 128
    /**
     * These bytes are authenticated but not encrypted, so decryption fails unless both sides use
     * identical bytes.
     */
    private val AAD = "walkie-audio-v1".toByteArray(Charsets.UTF_8)
    private val random = SecureRandom()

    fun newSessionKey(): ByteArray = ByteArray(32).also { random.nextBytes(it) }

    /**
     * Writes seq big-endian into the last 8 of the 12 bytes and leaves the first 4 at zero. For
     * example, seq 258 ends in 01 02. Because toLong sign-extends, seq -1 fills all 8 low bytes
     * with FF.
     */
    private fun nonceForSeq(seq: Int): ByteArray {
        val nonce = ByteArray(NONCE_LEN)
        val value = seq.toLong()
        for (i in 0 until 8) {
            nonce[NONCE_LEN - 1 - i] = ((value ushr (i * 8)) and 0xFF).toByte()
        }
        return nonce
    }

    fun encryptChunk(sessionKey: ByteArray, seq: Int, pcm: ByteArray): String {
        val cipher = ChaCha20Poly1305().apply {
            init(true, AEADParameters(KeyParameter(sessionKey), TAG_BITS, nonceForSeq(seq), AAD))
        }
        // When encrypting, the output size is the PCM length plus the 16-byte tag.
        val out = ByteArray(cipher.getOutputSize(pcm.size))
        val offset = cipher.processBytes(pcm, 0, pcm.size, out, 0)
        val finalLen = cipher.doFinal(out, offset)
        // The array is trimmed to the bytes actually produced before it is Base64 encoded.
        return ENC_PREFIX + Base64.getEncoder().encodeToString(out.copyOf(offset + finalLen))
    }

    /**
     * Returns null if the prefix is missing, the Base64 is malformed, or the tag fails to verify.
     * A tag failure happens with a wrong key, a wrong seq, changed AAD or altered data.
     */
    fun decryptChunk(sessionKey: ByteArray, seq: Int, payload: String): ByteArray? {
        if (!payload.startsWith(ENC_PREFIX)) return null
        return try {
            val raw = Base64.getDecoder().decode(payload.removePrefix(ENC_PREFIX))
            val cipher = ChaCha20Poly1305().apply {
                init(false, AEADParameters(KeyParameter(sessionKey), TAG_BITS, nonceForSeq(seq), AAD))
            }
            val out = ByteArray(cipher.getOutputSize(raw.size))
            val offset = cipher.processBytes(raw, 0, raw.size, out, 0)
            val finalLen = cipher.doFinal(out, offset)
            out.copyOf(offset + finalLen)
        } catch (_: Exception) {
            null
        }
    }
}

package com.britelor.app.security.e2ee

import java.util.Base64

/**
 * Capa E2EE para los mensajes.
 *
 * Encapsula:
 *  - identidad persistente local (`E2eeIdentityStore`),
 *  - TOFU pin de la clave del peer con detección de cambio,
 *  - cifrado/descifrado con `E2eeCipher`.
 *
 * Si el peer no tiene clave pública, el cifrado se rechaza con [E2eeUnavailable].
 */
class E2eeService(
    private val identityStore: com.britelor.app.security.e2ee.E2eeIdentityStore,
) {
    /** Resultado de descifrado. */
    sealed class DecryptResult {
        /** Plaintext disponible. */
        data class Ok(val plainText: String) : DecryptResult()
        /**
         * Payload E2EE llegó pero falta la clave pública del remitente o el
         * descifrado falló.
         */
        object Unverifiable : DecryptResult()
        /**
         * Mensaje sin formato E2EE; se devuelve el raw tal cual.
         */
        data class NotEncrypted(val raw: String) : DecryptResult()
    }

    /** X25519 pública propia en base64. */
    fun myPublicKeyBase64(): String =
        identityStore.getOrCreateIdentity().x25519PublicBase64()

    /** Fingerprint de la identidad propia. */
    fun myFingerprint(): String =
        identityStore.getOrCreateIdentity().fingerprintHex()

    /**
     * Cifra [plainText] para [peerUserId]. Lanza [E2eeUnavailable] si el peer
     * no tiene clave pública, si su clave cambió vs TOFU, o si el cifrado falla.
     */
    fun encryptFor(
        peerUserId: String,
        peerPublicKeyBase64: String?,
        conversationId: String,
        senderUserId: String,
        plainText: String,
    ): String {
        if (peerPublicKeyBase64.isNullOrBlank()) {
            throw E2eeUnavailable("sin clave pública del peer $peerUserId")
        }
        // Checked before pinnedOrPinPeerKey, so a key that differs from the pinned one stops the
        // send here instead of reaching the cipher.
        if (identityStore.hasPeerKeyChanged(peerUserId, peerPublicKeyBase64)) {
            throw E2eeUnavailable(
                "la clave del peer $peerUserId cambió — re-verificar safety number",
            )
        }
        // The cipher gets the key this call returns, not necessarily the string passed in.
        val peerPub = identityStore.pinnedOrPinPeerKey(peerUserId, peerPublicKeyBase64)
        val self = identityStore.getOrCreateIdentity()
        return try {
            // The receiver must rebuild the same AAD, so changing the aad() format breaks
            // decryption of messages built with the old one.
            com.britelor.app.security.e2ee.E2eeCipher.encrypt(plainText, peerPub, self, aad(conversationId, senderUserId))
        } catch (e: Exception) {
            throw E2eeUnavailable("fallo de cifrado: ${e.message}")
        }
    }

    /**
     * Descifra un payload entrante. [peerPublicKeyBase64] es la clave pública
     * del remitente [senderUserId].
     */
    fun decryptFrom(
        peerPublicKeyBase64: String?,
        conversationId: String,
        senderUserId: String,
        ciphertext: String,
    ): DecryptResult {
        // Input that isn't E2EE wire format is passed through as raw, not treated as an error.
        if (!com.britelor.app.security.e2ee.E2eeCipher.isE2eeWire(ciphertext)) {
            return DecryptResult.NotEncrypted(ciphertext)
        }
        // Unlike encryptFor, this path does no pin check; the supplied sender key is used as
        // given.
        if (peerPublicKeyBase64.isNullOrBlank()) return DecryptResult.Unverifiable
        val self = identityStore.getOrCreateIdentity()
        return try {
            val pt = com.britelor.app.security.e2ee.E2eeCipher.decrypt(
                ciphertext,
                peerPublicKeyBase64,
                self,
                aad(conversationId, senderUserId),
            )
            DecryptResult.Ok(pt)
        } catch (_: Exception) {
            DecryptResult.Unverifiable
        }
    }

    /**
     * Cifra la clave del walkie ([rawKey], en base64) para enviarla al peer.
     * AAD dedicado para que el tag sea incompatible con los mensajes normales.
     */
    fun wrapWalkieKeyFor(
        peerUserId: String,
        peerPublicKeyBase64: String?,
        sessionId: String,
        rawKey: ByteArray,
    ): String {
        if (peerPublicKeyBase64.isNullOrBlank()) {
            throw E2eeUnavailable("sin clave pública del peer $peerUserId")
        }
        // Same order as encryptFor: reject a changed key before pinning.
        if (identityStore.hasPeerKeyChanged(peerUserId, peerPublicKeyBase64)) {
            throw E2eeUnavailable(
                "la clave del peer $peerUserId cambió — re-verificar",
            )
        }
        val peerPub = identityStore.pinnedOrPinPeerKey(peerUserId, peerPublicKeyBase64)
        val self = identityStore.getOrCreateIdentity()
        return try {
            // The raw key is base64-encoded first because the cipher takes text;
            // unwrapWalkieKeyFrom decodes it back.
            com.britelor.app.security.e2ee.E2eeCipher.encrypt(Base64.getEncoder().encodeToString(rawKey), peerPub, self, walkieKeyAad(sessionId))
        } catch (e: Exception) {
            throw E2eeUnavailable("fallo envolviendo clave walkie: ${e.message}")
        }
    }

    /**
     * Descifra una clave de walkie entrante. Devuelve los bytes de la clave o
     * null si falta la clave del remitente o el descifrado falla.
     */
    fun unwrapWalkieKeyFrom(
        senderPublicKeyBase64: String?,
        sessionId: String,
        wrapped: String,
    ): ByteArray? {
        if (senderPublicKeyBase64.isNullOrBlank()) return null
        val self = identityStore.getOrCreateIdentity()
        return try {
            val b64 = com.britelor.app.security.e2ee.E2eeCipher.decrypt(
                wrapped,
                senderPublicKeyBase64,
                self,
                walkieKeyAad(sessionId),
            )
            // Malformed base64 throws here and is caught below, also yielding null.
            Base64.getDecoder().decode(b64)
        } catch (_: Exception) {
            null
        }
    }

    /** AAD dedicado a la clave del walkie, incompatible con el de mensajes. */
    private fun walkieKeyAad(sessionId: String): String = "walkie-key|$sessionId|v1"

    /** AAD de mensajes: liga el cifrado a la conversación y al remitente. */
    private fun aad(conversationId: String, senderUserId: String): String =
        "$conversationId|$senderUserId|e2ee.v1"

    /**
     * Detecta si la clave pública vista del peer difiere de la fijada por TOFU.
     * Sin clave vista devuelve false.
     */
    fun peerKeyChanged(peerUserId: String, seenKey: String?): Boolean {
        // A missing or blank key counts as unchanged, so it never raises a key-change warning.
        if (seenKey.isNullOrBlank()) return false
        return identityStore.hasPeerKeyChanged(peerUserId, seenKey)
    }

    /** Acepta explícitamente la clave nueva del peer. */
    fun acceptPeerKey(peerUserId: String, newKey: String) {
        identityStore.acceptNewPeerKey(peerUserId, newKey)
    }

    /** No se puede cifrar para el peer (sin clave, clave cambiada o fallo de cifrado). */
    class E2eeUnavailable(message: String) : Exception(message)
}

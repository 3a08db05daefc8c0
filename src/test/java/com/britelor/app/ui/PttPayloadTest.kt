/*
 * Tests decodePttPayload. A v2 payload whose checksum doesn't match its audio is refused, v1 audio
 * decodes with or without a mime header, and plain or malformed text is not taken as voice.
 */
package com.britelor.app.ui

import java.security.MessageDigest
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PttPayloadTest {
    /**
     * 3000 bytes where byte i is i*31 mod 251, e.g. index 10 gives 59.
     */
    private val audio = ByteArray(3000) { (it * 31 % 251).toByte() }

    /** Built as AppViewModel.sendPttAudio builds it. */
    private fun v2Payload(bytes: ByteArray, checksumOf: ByteArray = bytes): String {
        // Lowercase hex with two digits per byte, so the digest is 64 characters.
        val checksum = MessageDigest.getInstance("SHA-256").digest(checksumOf).joinToString("") { "%02x".format(it) }
        val metadataJson = JSONObject().apply {
            put("v", 2)
            put("codec", "aac")
            put("mime", "audio/mp4")
            put("durationMs", 1850L)
            put("sampleRate", 16_000)
            put("bitRate", 32_000)
            put("checksum", checksum)
        }
        return "PTTv2:$metadataJson;base64,${Base64.getEncoder().encodeToString(bytes)}"
    }

    @Test
    fun v2PayloadWithAnotherChecksumIsRefused() {
        // The checksum covers only the first 10 bytes, so it cannot match the full audio.
        assertNull(decodePttPayload(v2Payload(audio, checksumOf = audio.copyOf(10))))
    }

    @Test
    fun v1PayloadDecodesWithOrWithoutHeader() {
        val b64 = Base64.getEncoder().encodeToString(audio)

        assertArrayEquals(audio, decodePttPayload("PTTv1:$b64")!!.bytes)
        val withHeader = decodePttPayload("PTTv1:audio/aac;base64,$b64")!!
        assertArrayEquals(audio, withHeader.bytes)
        assertEquals("audio/aac", withHeader.mime)
    }

    @Test
    fun otherTextIsNotVoice() {
        assertNull(decodePttPayload("hola"))
        // Empty metadata and a body that isn't base64.
        assertNull(decodePttPayload("PTTv2:{};base64,%%%"))
    }
}

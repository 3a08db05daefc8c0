package com.britelor.app.ui

import android.content.Context
import android.media.MediaPlayer
import android.widget.Toast
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONObject

/** A voice message's audio as decoded from its payload; durationMs is 0 when not given. */
internal class PttAudio(val bytes: ByteArray, val mime: String, val durationMs: Long)

private const val DEFAULT_MIME = "audio/mp4"
private const val BASE64_MARK = ";base64,"

/** Only one voice message plays at a time; a new one stops the one playing. */
private var currentPlayer: MediaPlayer? = null

/**
 * Decodes a voice message and plays it from a file in cacheDir; the player and the file go when
 * playback ends. A payload that does not decode, or audio that can't play, shows a toast.
 */
fun playPttPayload(context: Context, payload: String) {
    val audio = decodePttPayload(payload)
    if (audio == null) {
        Toast.makeText(context, "Audio PTT no valido", Toast.LENGTH_SHORT).show()
        return
    }
    var file: File? = null
    try {
        currentPlayer?.let { runCatching { it.release() } }
        currentPlayer = null
        val played = File(context.cacheDir, "ptt_play_${System.nanoTime()}.${extensionFor(audio.mime)}")
        file = played
        played.writeBytes(audio.bytes)
        val player = MediaPlayer()
        currentPlayer = player
        val finish = {
            runCatching { player.release() }
            if (currentPlayer === player) currentPlayer = null
            played.delete()
        }
        player.setOnCompletionListener { finish() }
        player.setOnErrorListener { _, _, _ ->
            finish()
            true
        }
        player.setDataSource(played.absolutePath)
        player.prepare()
        player.start()
    } catch (error: Exception) {
        currentPlayer?.let { runCatching { it.release() } }
        currentPlayer = null
        file?.delete()
        Toast.makeText(context, "No se pudo reproducir el audio", Toast.LENGTH_SHORT).show()
    }
}

/**
 * "PTTv2:<json>;base64,<data>" as sendPttAudio builds it: mime and durationMs from the JSON, and
 * when it has a checksum (hex SHA-256 of the audio) the audio must match it. The older
 * "PTTv1:" form is base64 audio, optionally after a "<mime>;base64," header. Null for anything
 * else, bad base64, empty audio or a checksum mismatch.
 */
internal fun decodePttPayload(payload: String): PttAudio? {
    return when {
        payload.startsWith("PTTv2:") -> decodeV2(payload.removePrefix("PTTv2:"))
        payload.startsWith("PTTv1:") -> decodeV1(payload.removePrefix("PTTv1:"))
        else -> null
    }
}

private fun decodeV2(body: String): PttAudio? {
    // Base64 never contains ';', so the last mark is the one before the data.
    val mark = body.lastIndexOf(BASE64_MARK)
    if (mark < 0) return null
    val meta = runCatching { JSONObject(body.substring(0, mark)) }.getOrNull() ?: return null
    val bytes = decodeBase64(body.substring(mark + BASE64_MARK.length)) ?: return null
    val checksum = meta.optString("checksum").trim().lowercase()
    if (checksum.isNotEmpty()) {
        val actual = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        if (actual != checksum) return null
    }
    val mime = meta.optString("mime").trim().ifEmpty { DEFAULT_MIME }
    return PttAudio(bytes, mime, meta.optLong("durationMs", 0L).coerceAtLeast(0L))
}

private fun decodeV1(body: String): PttAudio? {
    val mark = body.lastIndexOf(BASE64_MARK)
    val header = if (mark >= 0) body.substring(0, mark) else ""
    val bytes = decodeBase64(if (mark >= 0) body.substring(mark + BASE64_MARK.length) else body) ?: return null
    // A header such as "audio/aac" or "data:audio/aac" names the type; anything else is ignored.
    val mime = header.removePrefix("data:").trim().takeIf { '/' in it } ?: DEFAULT_MIME
    return PttAudio(bytes, mime, 0L)
}

private fun decodeBase64(text: String): ByteArray? =
    runCatching { Base64.getDecoder().decode(text.filterNot { it.isWhitespace() }) }
        .getOrNull()
        ?.takeIf { it.isNotEmpty() }

private fun extensionFor(mime: String): String = when (mime.substringBefore(';').lowercase()) {
    "audio/mp4", "audio/m4a", "audio/x-m4a" -> "m4a"
    "audio/aac" -> "aac"
    "audio/ogg", "audio/opus" -> "ogg"
    "audio/mpeg" -> "mp3"
    "audio/wav", "audio/x-wav" -> "wav"
    else -> "audio"
}

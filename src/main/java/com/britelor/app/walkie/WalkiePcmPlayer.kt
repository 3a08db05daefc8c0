/*
 * Plays 16-bit mono PCM chunks through a streaming AudioTrack and amplifies them on the way. start
 * switches the system audio to communication mode with the speakerphone on and saves the earlier
 * settings, which stop restores. write starts playback on demand and holds chunks until
 * prebufferChunks have arrived. After that, each chunk goes straight to safeWrite, which applies
 * the gain and recovers the track when a write fails.
 */
package com.britelor.app.walkie

import android.app.Application
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack

import java.util.concurrent.ConcurrentLinkedQueue

class WalkiePcmPlayer(
    private val sampleRate: Int = 16000,
    private val prebufferChunks: Int = 2,
    initialGain: Float = 2.5f
) {
    private var track: AudioTrack? = null

    @Volatile
    private var primed: Boolean = false

    @Volatile
    private var started: Boolean = false

    private val pending = ConcurrentLinkedQueue<ByteArray>()

    @Volatile
    private var gain: Float = initialGain.coerceIn(1f, 6f)

    fun setGain(value: Float) {
        gain = value.coerceIn(1f, 6f)
    }

    /**
     * Changes the caller's array in place, reading samples as little-endian pairs. At gain 2.5, a
     * sample of 4096 becomes 10240, while 20000 would give 50000 and is clamped to 32767. A
     * trailing odd byte is left unchanged.
     */
    private fun applyGain(pcm: ByteArray): ByteArray {
        val g = gain
        if (g in 0.999f..1.001f) return pcm
        var i = 0
        while (i + 1 < pcm.size) {
            val sample = ((pcm[i + 1].toInt() shl 8) or (pcm[i].toInt() and 0xFF)).toShort()
            val amplified = (sample.toInt() * g).toInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                .toShort()
            pcm[i] = (amplified.toInt() and 0xFF).toByte()
            pcm[i + 1] = ((amplified.toInt() shr 8) and 0xFF).toByte()
            i += 2
        }
        return pcm
    }

    private fun trackAudioManager(): AudioManager {
        // Reaches the Application through reflection on android.app.AppGlobals. start catches any
        // failure here, and audio routing is then left untouched.
        val activityThread = Class.forName("android.app.AppGlobals")
        val application = activityThread.getMethod("getInitialApplication").invoke(null) as Application
        return application.getSystemService(AudioManager::class.java)!!
    }

    private var audioManager: AudioManager? = null
    private var previousMode: Int? = null
    private var previousSpeakerphone: Boolean? = null

    fun start() {
        if (started) return
        audioManager = runCatching { trackAudioManager() }.getOrNull()
        audioManager?.let { am ->
            previousMode = runCatching { am.mode }.getOrNull()
            previousSpeakerphone = runCatching { am.isSpeakerphoneOn }.getOrNull()
            runCatching { am.mode = AudioManager.MODE_IN_COMMUNICATION }
            @Suppress("DEPRECATION")
            runCatching { am.isSpeakerphoneOn = true }
        }
        // The minimum buffer size is raised to at least 4096 bytes, and the track then gets twice
        // that.
        val minBuffer = AudioTrack.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        ).coerceAtLeast(4096)
        track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setBufferSizeInBytes(minBuffer * 2)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        runCatching { track?.setVolume(1.0f) }
        track?.play()
        // The flags are set and the queue is cleared only after play, so a restart begins
        // prebuffering from empty.
        started = true
        primed = false
        pending.clear()
    }

    fun write(pcm: ByteArray) {
        if (!started) start()
        if (!primed) {
            pending.add(pcm)
            // With prebufferChunks at 2, the first chunk waits in the queue and the second flushes
            // both in arrival order.
            if (pending.size >= prebufferChunks) {
                primed = true
                while (true) {
                    val chunk = pending.poll() ?: break
                    safeWrite(chunk)
                }
            }
            return
        }
        safeWrite(pcm)
    }

    private fun safeWrite(pcm: ByteArray) {
        val t = track ?: return
        val processed = applyGain(pcm)
        val written = runCatching { t.write(processed, 0, processed.size, AudioTrack.WRITE_BLOCKING) }
            .getOrDefault(-1)
        // A write that returns zero or less, or throws (counted as -1), drops this chunk. The
        // track is then paused, flushed and restarted.
        if (written <= 0) {
            runCatching { t.pause() }
            runCatching { t.flush() }
            runCatching { t.play() }
        }
    }

    /**
     * Releases the track and then restores the speakerphone before the mode. Only settings
     * captured by start are restored.
     */
    fun stop() {
        if (!started) return
        started = false
        primed = false
        runCatching { track?.stop() }
        runCatching { track?.release() }
        track = null
        pending.clear()
        audioManager?.let { am ->
            previousSpeakerphone?.let { prev ->
                @Suppress("DEPRECATION")
                runCatching { am.isSpeakerphoneOn = prev }
            }
            previousMode?.let { prev ->
                runCatching { am.mode = prev }
            }
        }
        audioManager = null
        previousMode = null
        previousSpeakerphone = null
    }
}

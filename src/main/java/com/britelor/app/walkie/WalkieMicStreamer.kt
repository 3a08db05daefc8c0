/*
 * Captures microphone audio between start() and stop() on its own thread. capture() fills chunks
 * from a reused buffer and copies each one out, then passes it to onChunk and its peak level to
 * onLevel, both on the capture thread. The running flag is the only stop signal. Whenever
 * recording ends or cannot be set up, the recorder is released and the level drops to 0.
 */
package com.britelor.app.walkie

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlin.math.abs

/**
 * Live microphone for push-to-talk: 16 kHz mono 16-bit PCM from AudioRecord on its own thread,
 * handed on in 40 ms chunks (1280 bytes) with the chunk's peak level.
 */
internal class WalkieMicStreamer(
    private val onChunk: (ByteArray) -> Unit,
    private val onLevel: (Float) -> Unit,
) {
    /**
     * Volatile because stop() clears it from the caller's thread while capture() polls it.
     * capture() also clears it when the recorder fails to initialize, so start() can be called
     * again.
     */
    @Volatile private var running = false
    private var thread: Thread? = null

    fun start() {
        if (running) return
        running = true
        thread = Thread({ capture() }, "walkie-mic").also { it.start() }
    }

    fun stop() {
        running = false
        // Waits at most 500 ms for the thread to leave its current read and release the recorder;
        // the field is dropped either way.
        thread?.let { runCatching { it.join(500) } }
        thread = null
    }

    @Suppress("MissingPermission")
    private fun capture() {
        val chunkBytes = SAMPLE_RATE / 25 * 2
        val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val record = runCatching {
            AudioRecord(
                MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuffer, chunkBytes * 4),
            )
        }.getOrNull()
        if (record == null || record.state != AudioRecord.STATE_INITIALIZED) {
            record?.release()
            running = false
            return
        }
        try {
            record.startRecording()
            val buffer = ByteArray(chunkBytes)
            val startedAt = System.nanoTime()
            var chunks = 0L
            while (running) {
                var filled = 0
                while (running && filled < chunkBytes) {
                    val n = record.read(buffer, filled, chunkBytes - filled)
                    if (n <= 0) break
                    filled += n
                }
                if (filled > 0) {
                    val chunk = buffer.copyOf(filled)
                    onChunk(chunk)
                    onLevel(peakLevel(chunk))
                    chunks++
                }
                // read() blocks on a device; where it does not, keep the 40 ms pace anyway.
                val aheadMs = (startedAt + chunks * CHUNK_NANOS - System.nanoTime()) / 1_000_000
                // Sleeps until the next chunk is due: for example, 3 chunks sent 100 ms after the
                // start leaves 120 - 100 = 20 ms. When behind schedule and nothing was read, it
                // still sleeps one chunk so a read that keeps returning nothing does not spin.
                if (aheadMs > 0) Thread.sleep(aheadMs) else if (filled == 0) Thread.sleep(CHUNK_MS)
            }
        } catch (_: Throwable) {
        } finally {
            runCatching { record.stop() }
            record.release()
            onLevel(0f)
        }
    }

    private fun peakLevel(pcm: ByteArray): Float {
        var peak = 0
        var i = 0
        while (i + 1 < pcm.size) {
            // Little-endian: the masked low byte is ORed with the sign-extended high byte, and
            // toShort keeps the signed 16-bit sample. So 0x00, 0x80 gives -32768, whose magnitude
            // 32768 is clamped to 1; an odd trailing byte is skipped.
            val sample = (pcm[i].toInt() and 0xFF) or (pcm[i + 1].toInt() shl 8)
            peak = maxOf(peak, abs(sample.toShort().toInt()))
            i += 2
        }
        return (peak / 32767f).coerceIn(0f, 1f)
    }

    private companion object {
        const val SAMPLE_RATE = 16_000
        const val CHUNK_MS = 40L
        const val CHUNK_NANOS = CHUNK_MS * 1_000_000L
    }
}

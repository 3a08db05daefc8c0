package com.britelor.app.ui

import android.content.Context
import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File

internal class PttRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    private var startedAtMs: Long = 0
    @Volatile private var monitor = false

    /** False when the recorder could not start; nothing is then held or recording. */
    fun start(onLevel: (Float) -> Unit): Boolean {
        return runCatching {
            val f = File(context.cacheDir, "ptt_${System.currentTimeMillis()}.m4a")
            outputFile = f
            startedAtMs = SystemClock.elapsedRealtime()

            // MediaRecorder needs this order: source, format, encoder, then prepare before start.
            // It is held before prepare, so a failed prepare or start still releases it below.
            recorder = MediaRecorder()
            recorder?.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioEncodingBitRate(32_000)
                setAudioSamplingRate(16_000)
                setOutputFile(f.absolutePath)
                prepare()
                start()
            }

            monitor = true
            // Real-time amplitude, normalised to 0..1.
            Thread {
                while (monitor) {
                    // Peak since the previous call; throws after stop or release, which reads as
                    // 0.
                    val amp = runCatching { recorder?.maxAmplitude ?: 0 }.getOrDefault(0)
                    // 16-bit peak, so 16384 maps to about 0.5.
                    val level = (amp.coerceAtLeast(0) / 32767f).coerceIn(0f, 1f)
                    // Called on the monitor thread, not the caller's.
                    onLevel(level)
                    try {
                        Thread.sleep(120)
                    } catch (_: Throwable) {
                        break
                    }
                }
                onLevel(0f)
            }.start()
        }.onFailure {
            recorder?.release()
            recorder = null
            outputFile?.delete()
            outputFile = null
        }.isSuccess
    }

    fun stopAndReadBytes(): PttData {
        return runCatching {
            // Cleared first so polling ends; the thread then reports 0.
            monitor = false
            // stop throws when nothing was recorded yet; the recorder is released all the same and
            // the file, holding no playable audio, is dropped.
            val stopped = recorder?.let {
                val ok = runCatching { it.stop() }.isSuccess
                it.release()
                ok
            } ?: true
            recorder = null
            val file = outputFile
            outputFile = null
            val durationMs = (SystemClock.elapsedRealtime() - startedAtMs).coerceAtLeast(0L)
            if (stopped && file != null && file.exists()) {
                val bytes = file.readBytes()
                file.delete()
                PttData(bytes, durationMs)
            } else {
                file?.delete()
                PttData(ByteArray(0), durationMs)
            }
        }.getOrElse {
            PttData(ByteArray(0), 0L)
        }
    }

    data class PttData(val data: ByteArray, val durationMs: Long)
}

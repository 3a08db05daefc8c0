// Stand-in for Google Play services' com.google.android.gms.tasks.Task (library
// play-services-tasks), which comes with the Google Play services client libraries that are not
// served here. Only the listener calls the app makes; listeners take Kotlin function types, so
// both a lambda and a (Barcode) -> Unit object fit. As with the real Task, listeners run on the
// main thread, once, whether added before or after the task completes.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

class Task<T> internal constructor() {
    private var done = false
    private var result: T? = null
    private var failure: Exception? = null
    private val successListeners = mutableListOf<(T) -> Unit>()
    private val failureListeners = mutableListOf<(Exception) -> Unit>()

    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> {
        synchronized(this) {
            if (!done) {
                successListeners += listener
                return this
            }
        }
        deliver(listOf(listener), emptyList())
        return this
    }

    fun addOnFailureListener(listener: (Exception) -> Unit): Task<T> {
        synchronized(this) {
            if (!done) {
                failureListeners += listener
                return this
            }
        }
        deliver(emptyList(), listOf(listener))
        return this
    }

    internal fun setResult(value: T) = complete(value, null)

    internal fun setException(error: Exception) = complete(null, error)

    private fun complete(value: T?, error: Exception?) {
        val success: List<(T) -> Unit>
        val fail: List<(Exception) -> Unit>
        synchronized(this) {
            check(!done) { "Task is already complete" }
            done = true
            result = value
            failure = error
            success = successListeners.toList()
            fail = failureListeners.toList()
            successListeners.clear()
            failureListeners.clear()
        }
        deliver(success, fail)
    }

    @Suppress("UNCHECKED_CAST")
    private fun deliver(success: List<(T) -> Unit>, fail: List<(Exception) -> Unit>) {
        val error = synchronized(this) { failure }
        val value = synchronized(this) { result } as T
        val main = Handler(Looper.getMainLooper())
        if (error == null) {
            success.forEach { listener -> main.post { listener(value) } }
        } else {
            fail.forEach { listener -> main.post { listener(error) } }
        }
    }
}

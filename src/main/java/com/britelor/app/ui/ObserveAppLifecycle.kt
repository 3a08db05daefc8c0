/*
 * Builds the body of a disposable effect that watches the owner's lifecycle to refresh data and
 * enforce the PIN lock. On each start it notifies the view model, runs a background sync with the
 * application context, and may lock the app again. On each stop it records the current time in the
 * shared long state, and the next start compares that time against the timeout. The returned
 * disposable removes the observer, so events keep arriving until the effect is disposed.
 */
package com.britelor.app.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.britelor.app.background.BackgroundSyncScheduler
import com.britelor.app.data.local.AppPinStore
import com.britelor.app.viewmodel.AppViewModel

internal class ObserveAppLifecycle(
    private val lifecycleOwner: LifecycleOwner,
    private val viewModel: AppViewModel,
    private val context: Context,
    private val pinStore: AppPinStore,
    private val hasActiveSession: State<Boolean>,
    private val appUnlocked: MutableState<Boolean>,
    private val pinLockTimeoutMinutes: MutableLongState,
    private val appBackgroundedAtMs: MutableLongState
) : (DisposableEffectScope) -> DisposableEffectResult {

    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                viewModel.onAppForeground()
                val appContext = context.applicationContext
                BackgroundSyncScheduler.runNow(appContext)

                // Lock again when the app stayed in background longer than the PIN timeout
                if (getHasActiveSession(hasActiveSession) && pinStore.hasPin() && getAppUnlocked(appUnlocked)) {
                    // Converts minutes to milliseconds, so a 5 minute timeout gives 300000 ms.
                    val lockTimeoutMs = getPinLockTimeoutMinutes(pinLockTimeoutMinutes) * 60_000L
                    val elapsedMs = System.currentTimeMillis() - getAppBackgroundedAtMs(appBackgroundedAtMs)
                    // A zero stamp means no stop has been recorded yet, so nothing locks. Because
                    // the test is >=, a zero-minute timeout locks again on every return after a
                    // stop.
                    if (getAppBackgroundedAtMs(appBackgroundedAtMs) > 0L && elapsedMs >= lockTimeoutMs) {
                        setAppUnlocked(appUnlocked, false)
                    }
                }
            }
            if (event == Lifecycle.Event.ON_STOP) {
                setAppBackgroundedAtMs(appBackgroundedAtMs, System.currentTimeMillis())
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        return ObserverDisposable(lifecycleOwner, observer)
    }
}

/*
 * Registers a default-network callback with the system connectivity manager while a session is
 * active, so the view model hears when the network comes back. The returned disposable keeps the
 * callback it registered and unregisters that same instance on dispose.
 */
package com.britelor.app.ui

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import com.britelor.app.viewmodel.AppViewModel

internal class NetworkCallbackEffect(
  private val context: Context,
  private val viewModel: AppViewModel,
  private val hasActiveSession: State<Boolean>,
) : (DisposableEffectScope) -> DisposableEffectResult {
  override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
    // Reads the session state once per run; without a session nothing is registered and disposal
    // does nothing.
    if (hasActiveSession.value.not()) return NoOpDisposable()
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    val callback = NetworkRestoredCallback(viewModel)
    // A missing connectivity service or a registration failure is swallowed, so composition keeps
    // running.
    runCatching { manager?.registerDefaultNetworkCallback(callback) }
    return object : DisposableEffectResult {
      override fun dispose() {
        // Unregister errors are ignored too.
        runCatching { manager?.unregisterNetworkCallback(callback) }
      }
    }
  }
}

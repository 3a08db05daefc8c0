/*
 * Tells the view model the connection is back each time the connectivity manager reports a network
 * as available.
 */
package com.britelor.app.ui

import android.net.ConnectivityManager
import android.net.Network
import com.britelor.app.viewmodel.AppViewModel

class NetworkRestoredCallback(
    private val viewModel: AppViewModel
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        viewModel.onNetworkRestored()
    }
}

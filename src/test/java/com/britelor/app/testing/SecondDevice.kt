package com.britelor.app.testing

import android.content.Context
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.britelor.app.viewmodel.AppViewModel
import com.britelor.app.viewmodel.AppViewModelFactory
import kotlinx.coroutines.launch
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * Another user's whole app on another "device": the view model as AppViewModelFactory builds it,
 * over a DeviceContext, signed in through its own login (devices, keys, walkie subscription).
 */
fun signedInViewModel(name: String): AppViewModel {
    val app: Context = ApplicationProvider.getApplicationContext()
    val vm = AppViewModelFactory(DeviceContext(app, "${name}_")).create(AppViewModel::class.java)
    vm.updateUsername(name)
    vm.updatePassword("$name-pw")
    vm.await { login() }
    awaitMain { vm.uiState.value.walkieSubscribedChannelId != null }
    return vm
}

/** Runs one of the view model's suspend actions in its own scope and waits for it to end. */
fun AppViewModel.await(action: suspend AppViewModel.() -> Unit) {
    val job = viewModelScope.launch { action() }
    awaitMain(15_000) { job.isCompleted }
}

/** Lets the host's MediaPlayer play any file; returns the bytes of each file it was handed. */
fun recordPlayedFiles(): List<ByteArray> {
    val app: Context = ApplicationProvider.getApplicationContext()
    val played = mutableListOf<ByteArray>()
    ShadowMediaPlayer.setMediaInfoProvider { source ->
        app.cacheDir.listFiles().orEmpty().firstOrNull { DataSource.toDataSource(it.absolutePath) == source }
            ?.let { played += it.readBytes() }
        ShadowMediaPlayer.MediaInfo(500, 0)
    }
    return played
}

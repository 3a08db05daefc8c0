package com.britelor.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.britelor.app.background.BackgroundSyncScheduler
import com.britelor.app.ui.BritelorApp
import com.britelor.app.ui.FidelyOSTheme
import com.britelor.app.viewmodel.AppViewModel
import com.britelor.app.viewmodel.AppViewModelFactory

/**
 * The app's only activity; both foreground services open it. An invitation link
 * (britelor://invite?code=...) that starts or reaches it is handed to the screens once.
 */
class MainActivity : ComponentActivity() {
    private val viewModel: AppViewModel by viewModels { AppViewModelFactory(applicationContext) }
    private var incomingInviteCode by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BackgroundSyncScheduler.schedule(applicationContext)
        // A recreated activity (rotation) has handed its link on already.
        if (savedInstanceState == null) incomingInviteCode = inviteLink(intent)
        setContent {
            FidelyOSTheme {
                BritelorApp(
                    viewModel = viewModel,
                    incomingInviteCode = incomingInviteCode,
                    onInviteCodeConsumed = { incomingInviteCode = null },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        inviteLink(intent)?.let { incomingInviteCode = it }
    }

    // The whole link is passed on; the view model extracts the code parameter when it accepts.
    private fun inviteLink(intent: Intent?): String? =
        intent?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString
}

/*
 * Builds the AppViewModel for ViewModelProvider and wires its repository, stores and managers from
 * the given Context. Each call to create constructs new instances of these dependencies. The
 * database comes from BritelorDatabase.getInstance rather than a constructor. The view model and
 * its SessionCoordinator receive the same BritelorRepository. SessionStore is constructed twice:
 * once for the API client and once for the coordinator. Any other requested class makes create
 * throw IllegalArgumentException.
 */
package com.britelor.app.viewmodel

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.britelor.app.api.ApiFactory
import com.britelor.app.data.BritelorRepository
import com.britelor.app.data.local.AppRuntimeStore
import com.britelor.app.data.local.BackgroundSyncStatusStore
import com.britelor.app.data.local.ContactAliasStore
import com.britelor.app.data.local.SessionStore
import com.britelor.app.data.local.BritelorDatabase
import com.britelor.app.security.MessageCipher
import com.britelor.app.security.SecureNotifier
import com.britelor.app.security.e2ee.E2eeIdentityStore
import com.britelor.app.security.e2ee.E2eeService
import com.britelor.app.session.SessionCoordinator
import com.britelor.app.vpn.VpnManager

class AppViewModelFactory(
    private val context: Context
) : ViewModelProvider.Factory {
    /**
     * The cast is sound because the check below confirms that AppViewModel can be assigned to T.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a supertype of AppViewModel, such as ViewModel itself.
        if (modelClass.isAssignableFrom(AppViewModel::class.java)) {
            // One repository instance is shared by the view model and the session coordinator
            val repository = BritelorRepository(
                api = ApiFactory.create(
                    baseUrl = "https://backend.example/api/v1/",
                    sessionStore = SessionStore(context)
                ),
                dao = BritelorDatabase.getInstance(context).britelorDao(),
                messageCipher = MessageCipher(),
                e2eeService = E2eeService(E2eeIdentityStore(context))
            )
            // This SessionStore is a separate instance from the one passed to ApiFactory above.
            return AppViewModel(
                repository = repository,
                secureNotifier = SecureNotifier(context),
                sessionCoordinator = SessionCoordinator(
                    sessionStore = SessionStore(context),
                    repository = repository
                ),
                aliasStore = ContactAliasStore(context),
                runtimeStore = AppRuntimeStore(context),
                bgSyncStatusStore = BackgroundSyncStatusStore(context),
                vpnManager = VpnManager(context)
            ) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}

/*
 * Adapts the view model's username setter to a plain string callback.
 */
package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel

internal class UpdateUsernameRef(private val receiver: AppViewModel) : (String) -> Unit {
  override fun invoke(username: String) = receiver.updateUsername(username)
}

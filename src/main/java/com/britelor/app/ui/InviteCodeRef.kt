/*
 * Adapts the view model's invite code setter to a plain string callback.
 */
package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel

internal class InviteCodeRef(private val receiver: AppViewModel) : (String) -> Unit {
  override fun invoke(code: String) = receiver.updateInviteCode(code)
}

/*
 * Exposes the view model's in-app back navigation as a no-argument callback.
 */
package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel

internal class NavigateBackRef(private val receiver: AppViewModel) : () -> Unit {
  override fun invoke() = receiver.navigateBackInsideApp()
}

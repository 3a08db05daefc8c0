/*
 * Forwards a nullable reply preview string to the view model's setter.
 */
package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel

internal class ReplyPreviewRef(private val receiver: AppViewModel) : (String?) -> Unit {
  override fun invoke(preview: String?) = receiver.setReplyToMessagePreview(preview)
}

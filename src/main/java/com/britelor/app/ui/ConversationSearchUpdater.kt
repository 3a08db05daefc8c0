/*
 * String callback that passes each search query unchanged to the view model's conversation search.
 */
package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel

internal class ConversationSearchUpdater(
    private val model: AppViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) {
        model.updateConversationSearchQuery(query)
    }
}

/*
 * Renders the conversations section header in a lazy list. Its badge is the size of the given list
 * as text, so three entries show "3".
 */
package com.britelor.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.britelor.app.model.ConversationListItem

internal class HomeScreenConversationsHeaderItem(
    private val filteredConversations: List<ConversationListItem>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        SectionHeader("Conversaciones", "Canales privados disponibles", filteredConversations.size.toString())
    }
}

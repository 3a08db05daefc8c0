/*
 * Orders items by pinned descending, so with a Boolean flag pinned items come before unpinned
 * ones; elements that are not ConversationListItem fail the cast.
 */
package com.britelor.app.viewmodel

import com.britelor.app.model.ConversationListItem

internal class PinnedDescendingComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val a = o1 as ConversationListItem
        val b = o2 as ConversationListItem
        return compareValues(b.pinned, a.pinned)
    }
}

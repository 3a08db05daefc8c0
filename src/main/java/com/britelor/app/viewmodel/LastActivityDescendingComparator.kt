/*
 * Breaks ties left by previousComparator by most recent activity first, using lastMessageAt or
 * else the conversation's createdAt; both elements must be ConversationListItem at runtime, or the
 * casts throw.
 */
package com.britelor.app.viewmodel

import com.britelor.app.model.ConversationListItem

/**
 * Pinned first, then last message / creation time — newest chat at top.
 */
internal class LastActivityDescendingComparator<T>(
    private val previousComparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val primary = previousComparator.compare(o1, o2)
        if (primary != 0) return primary
        val a = o1 as ConversationListItem
        val b = o2 as ConversationListItem
        // The arguments are swapped to give descending order.
        return compareValues(
            b.lastMessageAt ?: b.conversation.createdAt,
            a.lastMessageAt ?: a.conversation.createdAt,
        )
    }
}

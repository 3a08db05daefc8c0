package com.britelor.app.ui

/**
 * A shared click callback that does nothing.
 */
internal object NoOpMessageBubbleAction : () -> Unit {
    override fun invoke() = Unit
}

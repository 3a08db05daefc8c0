package com.britelor.app.ui

/**
 * A shared callback that does nothing; private, so usable only in this file.
 */
internal object NoOpMessageBubbleAction : () -> Unit {
    override fun invoke() = Unit
}

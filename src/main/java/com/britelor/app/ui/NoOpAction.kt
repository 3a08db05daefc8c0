package com.britelor.app.ui

private object NoOpAction : () -> Unit {

    /**
     * Does nothing; fills slots that require a () -> Unit.
     */
    override fun invoke() = Unit
}

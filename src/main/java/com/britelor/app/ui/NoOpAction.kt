/*
 * A callback that does nothing and returns Unit when invoked.
 */
package com.britelor.app.ui

internal object NoOpAction : () -> Unit {

    override fun invoke() = Unit
}

package com.britelor.app.ui

// Shared action for launcher grid items; does nothing when invoked.
internal object AppLauncherGridItemsNoOp : () -> Unit {
    override fun invoke(): Unit = kotlin.run {
    }
}

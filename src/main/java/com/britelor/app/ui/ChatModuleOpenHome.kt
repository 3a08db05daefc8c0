/*
 * Callback passing "home" to the module-opening callback, touching no menu state.
 */
package com.britelor.app.ui

internal class ChatModuleOpenHome(
    private val onOpenModule: (String) -> Unit,
) : () -> Unit {
    override fun invoke(): Unit = kotlin.run {
        onOpenModule("home")
    }
}

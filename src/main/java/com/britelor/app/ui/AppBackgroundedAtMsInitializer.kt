/*
 * Creates a new Compose long state holding 0L each time it is invoked, as an initializer function.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableLongStateOf

internal object AppBackgroundedAtMsInitializer : () -> MutableLongState {
    override fun invoke(): MutableLongState = mutableLongStateOf(0L)
}

/*
 * Returns a module health check's module value, for use as a CharSequence transform.
 */
package com.britelor.app.viewmodel

internal object ModuleNameFunction : (AppViewModel.ModuleHealthCheck) -> CharSequence {
    override fun invoke(it: AppViewModel.ModuleHealthCheck) = it.module
}

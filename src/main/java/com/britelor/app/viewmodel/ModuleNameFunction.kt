package com.britelor.app.viewmodel

/**
 * Turns each health check into its module field as text.
 */
private object ModuleNameFunction : (AppViewModel.ModuleHealthCheck) -> CharSequence {
    override fun invoke(it: AppViewModel.ModuleHealthCheck) = it.module
}

/*
 * One named step with an ok flag; detail and its timestamp default to null.
 */
package com.britelor.app.model

data class Lab2Step(
    val name: String,
    val ok: Boolean,
    val detail: String? = null,
    val at: String? = null,
)

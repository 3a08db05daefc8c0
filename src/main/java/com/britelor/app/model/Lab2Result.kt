/*
 * Run outcome where only status is required; timestamps and error default to null, and steps to an
 * empty list.
 */
package com.britelor.app.model

data class Lab2Result(
    val startedAt: String? = null,
    val finishedAt: String? = null,
    val status: String,
    val error: String? = null,
    val steps: List<Lab2Step> = emptyList(),
)

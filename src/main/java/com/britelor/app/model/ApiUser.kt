/*
 * Holds a user's id, username and role, each as a plain string.
 */
package com.britelor.app.model

data class ApiUser(
    val id: String,
    val username: String,
    val role: String,
)

/*
 * Carries an optional note that stays null when none is given.
 */
package com.britelor.app.model

data class ClientOpsAckRequest(
    val note: String? = null,
)

/*
 * Wraps a list of client ops commands under a single items field.
 */
package com.britelor.app.model

data class ClientOpsEnvelope(
    val items: List<ClientOpsCommand>,
)

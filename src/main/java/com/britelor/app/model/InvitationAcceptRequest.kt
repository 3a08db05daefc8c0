package com.britelor.app.model

/**
 * The code is sent as given; the server matches it without regard to case.
 */
data class InvitationAcceptRequest(
    val code: String,
)

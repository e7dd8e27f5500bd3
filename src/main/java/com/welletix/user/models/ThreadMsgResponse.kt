package com.welletix.user.models

/**
 * Response wrapper of a ticket's messages.
 */
data class ThreadMsgResponse(
    val `data`: ThreadMsgData,
    val message: String,
    val status: Int
)

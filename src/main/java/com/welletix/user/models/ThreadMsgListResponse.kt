package com.welletix.user.models

/**
 * One message of a ticket; reply_by is "user" for the app's own replies, anything else for support.
 */
data class ThreadMsgListResponse(
    val message: String,
    val created_at: String,
    val reply_by: String?
)

package com.welletix.user.models

/**
 * One support ticket; created_at is "yyyy-MM-dd HH:mm:ss" in UTC.
 */
data class ThreadList(
    val id: Int,
    val subject: String,
    val message: String,
    val created_at: String
)

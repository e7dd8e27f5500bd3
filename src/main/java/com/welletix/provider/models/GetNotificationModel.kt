package com.welletix.provider.models

/**
 * One page of notifications; `data` holds the list and its last_id.
 */
data class GetNotificationModel(
    val `data`: GetNotificationData,
    val message: String,
    val status: Int
)

/*
 * Wraps one ReqStatusForNewService with a message and an integer status.
 */
package com.welletix.provider.models

data class ReqStatusForNotification(
    val data: ReqStatusForNewService,
    val message: String,
    val status: Int
)

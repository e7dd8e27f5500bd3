package com.welletix.user.models

/**
 * All of the provider's support tickets, unpaged, in `data`.
 */
data class ThreadListResponse(
    val `data`: List<ThreadList>,
    val message: String,
    val status: Int
)

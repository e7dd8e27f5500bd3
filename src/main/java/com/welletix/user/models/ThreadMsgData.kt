package com.welletix.user.models

/**
 * One page of a ticket's messages, with last_id to ask for the next page.
 */
data class ThreadMsgData(
    val list: List<ThreadMsgListResponse>,
    val last_id: Int
)

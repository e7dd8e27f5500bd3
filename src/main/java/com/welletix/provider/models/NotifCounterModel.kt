/*
 * Wraps a CounterBadge payload with the reply's message and numeric status.
 */
package com.welletix.provider.models

data class NotifCounterModel(
    val data: CounterBadge,
    val message: String,
    val status: Int
)

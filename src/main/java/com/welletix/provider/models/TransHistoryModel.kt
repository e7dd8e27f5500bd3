/*
 * Wraps a TransHistoryData payload with a message text and integer status.
 */
package com.welletix.provider.models

data class TransHistoryModel(
    val `data`: TransHistoryData,
    val message: String,
    val status: Int
)

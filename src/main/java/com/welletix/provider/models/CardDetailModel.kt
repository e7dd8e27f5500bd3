package com.welletix.provider.models

/**
 * The card detail reply; nothing beyond status and message is read from it.
 */
data class CardDetailModel(
    val message: String,
    val status: Int
)

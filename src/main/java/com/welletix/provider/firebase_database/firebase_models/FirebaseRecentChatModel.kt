package com.welletix.provider.firebase_database.firebase_models

/**
 * The last message of a conversation and its unread count, stored under RECENTCHAT and keyed by
 * the other user's id. customerId, name and imageUrl are filled in locally for the chat list.
 */
data class FirebaseRecentChatModel(
    var message: String? = null,
    var type: Int = 0,
    var receiverId: Int = 0,
    var senderId: Int = 0,
    var timestamp: Any = 0L,
    var unreadCount: Int = 0,
    var customerId: Int? = null,
    var name: String? = null,
    var imageUrl: String? = null
) {
}

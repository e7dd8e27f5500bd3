package com.welletix.provider.models

/**
 * The plain reply of the endpoints that return nothing beyond a status code and a message.
 */
data class CommonModel(
    val message: String,
    val status: Int
)

/*
 * Immutable response wrapping an IsUserExist payload with a message and a status code.
 */
package com.welletix.provider.models

data class GetUserExist(
    val data: IsUserExist,
    val message: String,
    val status: Int
)

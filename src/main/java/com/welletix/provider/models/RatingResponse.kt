/*
 * Wraps one Ratings payload with a message and an integer status.
 */
package com.welletix.provider.models

data class RatingResponse(
    val data: Ratings,
    val message: String,
    val status: Int
)

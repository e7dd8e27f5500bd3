package com.welletix.provider.models

/**
 * One page of the provider's reviews; `data` holds the list and its last_id.
 */
data class GetReviewResponse(
    val `data`: ReviewList,
    val message: String,
    val status: Int
)

/*
 * Rating summary holding the average as a String and the review count as an Int.
 */
package com.welletix.provider.models

data class Ratings(
    val average_rating: String,
    val total_reviews: Int
)

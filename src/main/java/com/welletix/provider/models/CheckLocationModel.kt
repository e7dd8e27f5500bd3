package com.welletix.provider.models

/**
 * Response wrapper of the location check; the answer is `data`.flag.
 */
data class CheckLocationModel(
    val `data`: CheckLocationData,
    val message: String,
    val status: Int
)

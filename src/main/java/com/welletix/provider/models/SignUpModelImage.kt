/*
 * Pairs an image's integer id with its URL as an immutable value.
 */
package com.welletix.provider.models

data class SignUpModelImage(
    val image_id: Int,
    val image_url: String
)

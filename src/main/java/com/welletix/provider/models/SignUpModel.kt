/*
 * Pairs a sign-up payload with a response message and integer status.
 */
package com.welletix.provider.models

data class SignUpModel(
    val `data`: SignUpModelData,
    val message: String,
    val status: Int
)

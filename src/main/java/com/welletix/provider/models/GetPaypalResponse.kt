/*
 * Immutable response pairing a PaypalEmailData payload with a message and a status code.
 */
package com.welletix.provider.models

data class GetPaypalResponse(
    val data: PaypalEmailData,
    val message: String,
    val status: Int
)

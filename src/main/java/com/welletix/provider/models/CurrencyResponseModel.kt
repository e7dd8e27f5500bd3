/*
 * Wraps a CurrencyResponseData with a message and an integer status; all three fields are mutable.
 */
package com.welletix.provider.models

data class CurrencyResponseModel(
    var data: CurrencyResponseData,
    var message: String,
    var status: Int
)

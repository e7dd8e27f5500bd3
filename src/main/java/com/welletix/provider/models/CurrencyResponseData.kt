/*
 * Carries the base and target currency with their rate, which is a String and must be parsed
 * before use.
 */
package com.welletix.provider.models

data class CurrencyResponseData(
    var base_currency: String,
    var target_currency: String,
    var rate: String
)

/*
 * Groups bank account fields, the holder's address and separate day, month and year fields, all
 * held as non-null strings with no defaults.
 */
package com.welletix.provider.models

data class GetBankDetails(
    val bank_country: String,
    val currency: String,
    val bank_name: String,
    val last4: String,
    val routing_number : String,
    val account_holder_name : String,
    val country: String,
    val city: String,
    val line1: String,
    val postal_code: String,
    val state: String,
    val first_name: String,
    val last_name: String,
    val day: String,
    val month: String,
    val year: String
)

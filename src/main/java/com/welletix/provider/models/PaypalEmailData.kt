/*
 * Holds the PayPal email address from a JSON object with a single field.
 */
package com.welletix.provider.models

data class PaypalEmailData(
    val paypal_email: String
)

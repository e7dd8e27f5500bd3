/*
 * Pairs PromoCodeData with a message string and an integer status.
 */
package com.welletix.provider.models

data class AddPromoCode(val data: PromoCodeData, val message: String, val status: Int)

/*
 * Immutable record for one promo code whose dates, usage and status stay raw strings; data class
 * supplies value equality and copy.
 */
package com.welletix.provider.models

data class PromoCodeData(   val id: Int,   val promocode: String,    val description: String,    val promocode_for: String,    val promocode_type: String,    val promocode_value: Double,   val start_date: String,   val end_date: String,  val usage: String,  val status: String,    val createdAt: String
)

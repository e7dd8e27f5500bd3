/*
 * Holds one record's id fields, times and duration, money amounts, promo code, rating, review and
 * refund data, with the user and category nested as CompleteUserData and CompleteCategories.
 */
package com.welletix.provider.models

/**
 * Amounts are mixed: labour_amount, other_amount, app_fee and paid_amount are Strings and must be
 * parsed before arithmetic, while tip and refund_amount are Doubles; refund_status,
 * average_rating, total_reviews, refund_amount and my_earning are var, so they can change after
 * construction.
 */
class CompleteList(
    val id: Int,
    val request_id: Int,
    val user_id: Int,
    val category_id: Int,
    val datetime: String,
    val starttime: String,
    val endtime: String,
    val duration: String,
    val labour_amount: String,
    val other_amount: String,
    val app_fee: String,
    val paid_amount: String,
    val payment_status: String,
    val promocode_id_for_user: Int,
    val promocode_amount_for_user: Double,
    val refund_percentage: String,
    val promocode: String,
    val promocode_type: String,
    val promocode_value: Double,
    val users: CompleteUserData,
    val rating: Int,
    val review: String,
    val review_submitted: String,

    val tip: Double,
    var refund_status: String,
    var average_rating: String,
    var total_reviews: Int,
    var refund_amount: Double,
    var my_earning: Double,
    val recurring_type: String,
    val categories: CompleteCategories,
    val description : String
)

/*
 * Holds one signed-up profile as a data class, so equality, hashing, copy and toString cover every
 * constructor property, including the nested category list and address.
 */
package com.welletix.provider.models

/**
 * Most properties are var and can be changed in place, while id, email, ssn, access_token and the
 * other val fields stay fixed. unread_message_cnt defaults to 0, but because parameters without
 * defaults follow it, callers can omit it only by passing the later arguments by name.
 * promocode_value is typed Any, so readers must check its runtime type.
 */
data class SignUpModelData(
    val id: Int,
    var first_name: String,
    var last_name: String,
    val email: String,
    val profile_image: String,
    var average_rating: Double,
    var total_reviews: Int,
    var is_available: String,
    val about_me: String,
    var country_code: String,
    var phone: String,
    val ssn: String,
    val dob: String,
    val access_token: String,
    val is_verified: String,
    val latitude: String,
    val longitude: String,
    var stripe_bank_flag: String,
    var stripe_bank_approved: String,
    var unread_notification_cnt: Int,
    var spcategories: List<SignUpSelCategory>,
    var spaddress: SignUpSelAddress,
    var promocode_type: String,
    var promocode_value: Any,
    var promocode_id: Int,
    var unread_message_cnt: Int = 0,
    var promocode: String,
    var address: String,
    var stripe_cust_id: String,
    var location_type: String,
    var background_check: String,
    var company_id: Int,
    var company_name: String,
    var stripe_bank_reason: String,
    var currency_code: String,
    var currency_symbol: String,
    var paypal_email: String,
    var spoken_language: String,
    var id_document: String,
    var id_document_reason: String,
    var id_document_status :String


)

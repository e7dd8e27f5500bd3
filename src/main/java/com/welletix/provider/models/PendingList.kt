/*
 * Plain holder for one pending request with its user, contact, category, amount, schedule and
 * status fields.
 */
package com.welletix.provider.models

/**
 * Only status, starttime and payment_status are var, so just these can change after construction.
 */
class PendingList(val request_id: Int, val recurring_type: String, val datetime: String, val user_id: Int,  val first_name: String, val last_name: String, val country_code: String, val phone: String, val email: String,  val rate:Double,  val profile_image: String,  val category_name: String, val category_name_sp: String,  var status: String, val task_status: String,  val amount: String, val category_id: Int, var starttime:String, var payment_status:String)

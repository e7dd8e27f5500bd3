/*
 * Holds the contact and request details of one notification, and NotiList embeds it as
 * extra_params.
 */
package com.welletix.provider.models

class NotiExtraData(
    val first_name: String,
    val last_name: String,
    val profile_image: String,
    val email: String,
    val phone: String,
    val country_code: String,
    val category_name: String,
    val datetime: String,
    val notification_for: String,
    val request_id: String,
    val contact_id: String

) {

}

/*
 * Describes one notification entry with its sender, two message texts and extra details.
 */
package com.welletix.provider.models

/**
 * read is the only var, so it can change after parsing.
 */
class NotiList(
    val id: Int,
    val user_id: Int,
    val sp_user_id: Int,
    val first_name: String,
    val last_name: String,
    val profile_image: String,
    val msg: String,
    val msg_sp: String,
    var read: String,
    val extra_params: NotiExtraData,
    val created_at: String

) {

}

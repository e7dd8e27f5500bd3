/*
 * User identity with names; callers may omit profile_image, which defaults to empty.
 */
package com.welletix.provider.models

data class UserData(
        val id: Int,
        val first_name: String,
        val last_name:String,
        val profile_image:String = ""
)

/*
 * Holds a user's id, names, profile image, phone with country code, and email; instances compare
 * by reference.
 */
package com.welletix.provider.models

class CompleteUserData(
    val id: Int,
    val first_name: String,
    val last_name: String,
    val profile_image: String,
    val country_code: String,
    val phone: String,
    val email: String
)

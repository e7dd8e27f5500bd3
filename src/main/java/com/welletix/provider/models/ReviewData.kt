/*
 * Identity fields for a user; as a plain class, equality is by reference.
 */
package com.welletix.provider.models

class ReviewData(val id: Int, val first_name: String, val last_name: String, val profile_image: String)

/*
 * One review with its rating, text, timestamp string, two user ids and nested ReviewData.
 */
package com.welletix.provider.models

class ReviewUserData(val id: Int, val rating: Int, val review: String, val sp_user_id: Int, val user_id: Int, val created_at: String, val users: ReviewData)

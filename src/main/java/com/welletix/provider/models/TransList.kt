/*
 * One transaction: two user ids, time, amount text, and nested user and category data.
 */
package com.welletix.provider.models

data class TransList(
    val id: Int,
    val user_id: Int,
    val sp_user_id: Int,
    val datetime: String,
    val paid_amount: String,
    val category_id: Int,
    val users: UserData,
    val categories: UserCatData
)

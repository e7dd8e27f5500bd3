/*
 * Category record: id plus two name fields, category_name and category_name_sp.
 */
package com.welletix.provider.models

data class UserCatData(
    val id: Int,
    val category_name: String,
    val category_name_sp: String
)

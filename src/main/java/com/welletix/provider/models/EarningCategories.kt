/*
 * Holds a category's id and two name fields as an immutable value compared by its fields.
 */
package com.welletix.provider.models

data class EarningCategories(
    val id: Int,
    val category_name: String,
    val category_name_sp: String
)

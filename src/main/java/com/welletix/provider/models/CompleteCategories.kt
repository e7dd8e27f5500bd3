/*
 * Holds a category's id, two name fields and its type; as a plain class, its instances compare by
 * reference.
 */
package com.welletix.provider.models

class CompleteCategories(
    val id: Int,
    val category_name: String,
    val category_name_sp: String,
    val category_type: String
)

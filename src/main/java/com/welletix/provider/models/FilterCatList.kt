/*
 * Describes one filter category with names, type and a string parent id.
 */
package com.welletix.provider.models

data class FilterCatList(
    val id: Int,
    val category_name: String,
    val category_name_sp: String,
    val category_type: String,
    val parent_id: String
)

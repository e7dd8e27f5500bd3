/*
 * Immutable category record holding rate, names, description, images and an untyped subcategory
 * list, so its element types go unchecked.
 */
package com.welletix.provider.models

data class SignUpSelCategory
    (val rate: Double,
     val id: Int,
     val category_name: String,
     val category_name_sp: String,
     val category_image: String,
     val parent_id: Int,
     val desc: String,
     val images: List<SignUpModelImage>,
     val subcategory: List<Any>)

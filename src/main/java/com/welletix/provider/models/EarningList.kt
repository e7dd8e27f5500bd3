/*
 * Pairs a summed amount, held as a string, with a category id and that category's object.
 */
package com.welletix.provider.models

data class EarningList(
    val sum: String,
    val category_id: Int,
    val categories: EarningCategories
)

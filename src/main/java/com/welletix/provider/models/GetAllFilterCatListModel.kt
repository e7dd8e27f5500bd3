/*
 * Wraps filter categories in a mutable list beside a message and integer status.
 */
package com.welletix.provider.models

data class GetAllFilterCatListModel(
    val data: ArrayList<FilterCatList>,
    val message: String,
    val status: Int
)

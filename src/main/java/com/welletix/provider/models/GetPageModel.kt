/*
 * Immutable response with one StaticPageData payload, a message and a status code.
 */
package com.welletix.provider.models

data class GetPageModel(
    val data: StaticPageData,
    val message: String,
    val status: Int
)

/*
 * Immutable title and description pair with value-based equality and copy.
 */
package com.welletix.provider.models

data class StaticPageData
    (val description: String,
     val title: String)

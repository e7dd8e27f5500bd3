/*
 * Holds one company's id, name and industry as an immutable value compared by its fields.
 */
package com.welletix.provider.models

data class CompanyList (
    val id: Int,
    val name: String,
    val industry: String,
)

/*
 * Immutable response carrying a status code, a message and a list of CompanyList entries.
 */
package com.welletix.provider.models

data class GetCompanyListModel(

	val status: Int,

	val message: String,

	val data: List<CompanyList>
)

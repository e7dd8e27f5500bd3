/*
 * Wraps AddCardData with a message string and an integer status.
 */
package com.welletix.provider.models

data class AddCardModel(val data: AddCardData, val message: String, val status: Int)

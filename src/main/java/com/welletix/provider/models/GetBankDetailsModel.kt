package com.welletix.provider.models

/**
 * Response wrapper around the stored bank account, GetBankDetails.
 */
data class GetBankDetailsModel(
    val `data`: GetBankDetails,
    val message: String,
    val status: Int
)
